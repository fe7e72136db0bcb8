package net.zalvovan.m.billing.raven.refer;

import net.zalvovan.m.billing.raven.helper.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuData {

	private String storeType = "";
	private String gameCode = "";
	private String platformId = "";
	private String nationCode = "";
	private String languageCode = "";
	private String worldId = "";
	
	private String kindType = "D";			// 상품 종류 타입, 기본값 "D"
	private String source = "store";
	
	/**
	 * SKU 요청 설정 정보 생성자
	 * @param storeType
	 * 		SKU 요청 시 스토어 종류
	 * @param gameCode
	 * 		SKU 요청 시 ZalvovanS의 gameCode
	 * @param platformId
	 * 		SKU 요청 시 ZalvovanS의 플랫폼 UID
	 */
	public SkuData(String storeType, String gameCode, String platformId){
		this.storeType = storeType;
		this.gameCode = gameCode;
		this.platformId = platformId;
	}

	/**
	 * SKU 요청 시 스토어 종류를 설정합니다.
	 * @param storeType 스토어 종류
	 */
	public void setStoreType(StoreType storeType){
		// Stores the type's string, the same value the String overload takes.
		this.storeType = storeType.getType();
	}
	
	/**
	 * SKU 요청 시 스토어 종류를 설정합니다.
	 * @param storeType 스토어 종류
	 */
	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}

	/**
	 * SKU 요청 시 플랫폼 ID 설정합니다.
	 * @param platformId 플랫폼 ID
	 */
	public void setPlatformId(String platformId){
		this.platformId = platformId;
	}
	
	/**
	 * 국적 코드 설정
	 * @param nationCode
	 */
	public void setNationCode(String nationCode){
		this.nationCode = nationCode;
	}
	
	/**
	 * 단말의 언어 코드
	 * @param languageCode
	 */
	public void setLanguageCode(String languageCode){
		this.languageCode = languageCode;
	}
	
	public void setWorldId(String worldId){
		this.worldId = worldId;
	}
	
	/**
	 * SKU 요청 시 상품 종류의 타입 설정
	 * @param kindType 상품 종류 타입 (기본값 "D")
	 */
	public void setKindType(String kindType){
		this.kindType = kindType;
	}
	
	public void setSource(String source) {
		this.source = source;
	}
	
	/**
	 * gameCode, source, kindType and storeCd are always written. The other keys are written only
	 * when Utility.isEmpty reports them as non-empty. Returns null if building the JSON fails.
	 */
	public String toJSONString(){
		JSONObject obj = new JSONObject();
		try {
			obj.put("gameCode", gameCode);
			obj.put("source", source);
			obj.put("kindType", kindType);
			obj.put("storeCd", storeType);
			if(!Utility.isEmpty(platformId))
				obj.put("userKey", platformId);
			if(!Utility.isEmpty(nationCode))
				obj.put("nationCd", nationCode);
			if(!Utility.isEmpty(languageCode))
				obj.put("languageCd", languageCode);
			if(!Utility.isEmpty(worldId))
				obj.put("worldId", worldId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return obj.toString();
	}
	
	static public SkuData getObject(String json) throws JSONException{
		JSONObject o = new JSONObject(json);
		
		String storeType = o.optString("storeCd");
		String gameCode = o.optString("gameCode");
		String platformId = o.optString("userKey");
		
		SkuData skuData = new SkuData(storeType, gameCode, platformId);
		// kindType and source are read even when they are absent, so they become "" rather than
		// the defaults "D" and "store".
		skuData.setKindType(o.optString("kindType"));
		skuData.setSource(o.optString("source"));
		if(o.has("nationCd"))
			skuData.setNationCode(o.optString("nationCd"));
		if(o.has("languageCd"))
			skuData.setLanguageCode(o.optString("languageCd"));
		if(o.has("worldId"))
			skuData.setWorldId(o.optString("worldId"));
		
		return skuData;
	}
}
