package com.veltanex.cache;

import java.io.Serializable;

import org.json.JSONObject;

public class ButtonSettings implements Serializable {
  public enum ButtonType {
    UNDEFINED,
    TYPE1,
    TYPE2
  }
  
  public enum ButtonPosition {
    UNDEFINED,
    RIGHT_BOTTOM,
    LEFT_BOTTOM,
    LEFT_TOP,
    RIGHT_TOP
  }
  
  /**
   * appearing delay.
   */
  private int showAfter;

  /**
   * link target. "0" is the default.
   */
  private int target;

  /**
   * button's appearance image.
   */
  private String buttonImage;
  
  /**
   * background color.
   */
  private String backgroundColor;
  
  /**
   * button's position.
   */
  private ButtonPosition buttonPosition;
  
  /**
   * button Type.
   */
  private ButtonType buttonType;
  
  /**
   * constructor.
   * @param info information.
   */
  public ButtonSettings(JSONObject info) {
    // With a null info every field keeps its Java default: delay 0, target 0, and null type and
    // position.
    if(info != null){
      this.backgroundColor = info.optString("bc", null);
      
      int o_btn_type = info.optInt("btn_type", 1);
      try{
        // The number is taken as the enum ordinal, and the default 1 is TYPE1. Negative or too
        // large values throw and fall back to UNDEFINED.
        this.buttonType = ButtonType.values()[o_btn_type];
      }catch(Exception e){
        this.buttonType = ButtonType.UNDEFINED;
      }
      
      this.buttonImage = info.optString("btn_img", null);
      
      int o_alignment = info.optInt("btn_pos", 1);
      try{
        // Same ordinal mapping: the default 1 is RIGHT_BOTTOM, 0 is UNDEFINED, and anything
        // outside 0 to 4 becomes UNDEFINED.
        this.buttonPosition = ButtonPosition.values()[o_alignment]; 
      }catch(Exception e){
        this.buttonPosition = ButtonPosition.UNDEFINED;
      }
      
      // -1 means no delay; hasDelay counts every value from 0 upward as a delay.
      this.showAfter = info.optInt("after", -1);
      this.target = info.optInt("to", 0);
    }
  }

  /**
   * does the button appear after a delay ?
   * @return true, if a delay is set.
   */
  public boolean hasDelay() {
    return showAfter >= 0;
  }
  
  public int getDelay(){
    return showAfter;
  }
  
  /**
   * is the target the default one ?
   * @return true, if the target is "0".
   */
  public boolean isTargetDefault() {
    return (target == 0);
  }

  /**
   * returns the buttons alignment.
   * @return alignment.
   */
  public ButtonPosition getPosition(){
    return buttonPosition;
  }
  
  public String getImage() {
    return buttonImage;
  }
  
  public ButtonType getType(){
    return buttonType;
  }
  
  public String getBackgroundColor(){
    return backgroundColor;
  }
}
