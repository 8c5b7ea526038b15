/*
 * Holds an ad unit's name, its type and its weight. The type starts as null, so isReward and
 * isInterstitial return false until setType is called.
 */
package com.veltanex.cache;

public class AdUnit {
	
	/**
	 * name
	 */
	private String name;
	
	/**
	 * ad type.
	 */
	private AdType type;

  /**
   * weight.
   */
  private int weight;
	
	public AdUnit(String name){
		this.name = name;
		this.type = null;
    // The weight defaults to 1 until setWeight replaces it.
    this.weight = 1;
	}
	
	public void setType( AdType type ){
		this.type = type;
	}
	
	public String getName(){
		return name;
	}
	
	public AdType getType(){
		return type;
	}

  public int getWeight(){
    return weight;
  }

  public void setWeight(int weight){
    this.weight = weight;
  }

	public boolean isReward(){
		// A null type, as left by the constructor, counts as neither reward nor interstitial.
		if( type == null ){
			return false;
		}
		return type.equals(AdType.REWARD);
	}
	
	public boolean isInterstitial(){
		if( type == null ){
			return false;
		}
		return type.equals(AdType.INTERSTITIAL);
	}
}
