package com.veltanex.cache;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * a name with a delay in seconds.
 *
 */
public class NamedDelay implements Serializable {
  private String name;
  private int seconds;
  
  public NamedDelay(JSONObject info) {
    name = null;
    seconds = -1;

    if(info != null) {
      name = info.optString("name", null);
      seconds = info.optInt("sec", -1);
    }
  }
  
  public String getName() {
    return name;
  }
  
  public int getSeconds() {
    return seconds;
  }
  
  @Override
  public boolean equals(Object obj) {
    
    // null, another type, or another name or delay is not equal; two missing names are equal.
    if (obj instanceof NamedDelay && java.util.Objects.equals(getName(), ((NamedDelay) obj).getName())
    			&& this.getSeconds() == ((NamedDelay) obj).getSeconds()) {
      return true;
    }
    
    return false;
  }
}
