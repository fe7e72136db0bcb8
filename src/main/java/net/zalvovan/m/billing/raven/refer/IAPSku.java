/*
 * Holds one product entry of a SKU list response: game and store product numbers, price parts,
 * display text, image, discount rate, a source tag and reward items. An instance is filled from a
 * server JSON object with upper-case keys, copied from another instance, or set field by field,
 * and the JSON constructor derives the display amount from symbol and amount. The instance
 * getJSONObject writes a short, partly URL-encoded form, while the static getJSONObject writes the
 * full form with rewards that the JSON constructor can read back.
 */
package net.zalvovan.m.billing.raven.refer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SKU 리스트 요청 결과 객체
 *
 */
public class IAPSku {

	private String itemId = "";					// 게임 IAP번호(SKU)
	private String productId = "";			// 상점 상품번호
	private String amount = "";				// 가격
	private String currencyCd = "";		// 통화코드
	private String currencySymbol = "";// 통화기호
	private String dispAmount = "";		// 가격기호포함
	private String dispName = "";			// 상품명
	private String dispNote = "";			// 상품 설명
	private String dsntRate = "";
	private String imgUrl = "";
	private String source = "zalvovan";				// SKU 소스 위치
	private List<Reward> rewards = new ArrayList<IAPSku.Reward>();		// 보상 아이템
	
	public IAPSku() {}

	public IAPSku(IAPSku sku) {
		this.itemId = sku.getItemId();
		this.productId = sku.getProductId();
		this.amount = sku.getAmount();
		this.currencyCd = sku.getCurrencyCd();
		this.currencySymbol = sku.getCurrencySymbol();
		this.dispAmount = sku.getDispAmount();
		this.dispName = sku.getDispName();
		this.dispNote = sku.getDispNote();
		this.dsntRate = sku.getDsntRate();
		this.imgUrl = sku.getImgUrl();
		// getRewards returns the field itself, so both objects share one reward list and a reward
		// added through either shows in both.
		this.rewards = sku.getRewards();
		this.source = sku.getSource();
	}
	
	/**
	 * Keys that are absent keep their "" defaults. SOURCE is never read here, so source stays
	 * "zalvovan".
	 */
	public IAPSku(JSONObject jsonObj) throws JSONException {
		if(true == jsonObj.has("PRODUCT_NO")){
			this.itemId = jsonObj.optString("PRODUCT_NO");
		}
		if(true == jsonObj.has("STORE_PRODUCT_NO")){
			this.productId = jsonObj.optString("STORE_PRODUCT_NO");
		}
		if(true == jsonObj.has("PRODUCT_NAME")){
			this.dispName = jsonObj.optString("PRODUCT_NAME");
		}
		if(true == jsonObj.has("PRODUCT_NOTE")){
			this.dispNote = jsonObj.optString("PRODUCT_NOTE");
		}
		if(true == jsonObj.has("AMOUNT")){
			this.amount = jsonObj.optString("AMOUNT");
		}
		if(true == jsonObj.has("CURRENCY_CD")){
			this.currencyCd = jsonObj.optString("CURRENCY_CD");
		}
		if(true == jsonObj.has("CURRENCY_SYMBOL")){
			this.currencySymbol = jsonObj.optString("CURRENCY_SYMBOL");
		}
		if(true == jsonObj.has("DISCOUNT_RATE")){
			this.dsntRate = jsonObj.optString("DISCOUNT_RATE");
		}
		if(true == jsonObj.has("IMG_URL")){
			this.imgUrl = jsonObj.optString("IMG_URL");
		}
		if(true == jsonObj.has("REWARD_ITEM")){
			// optJSONArray gives null when the value is not an array, which getRewardData treats
			// as no rewards.
			getRewardData(jsonObj.optJSONArray("REWARD_ITEM"));
		}
		
		// Example: CURRENCY_SYMBOL "$" and AMOUNT "1.99" give "$1.99"; with neither key present it
		// is "". The setters never recompute it, so after setAmount or setCurrencySymbol call
		// setDispAmount as well.
		this.dispAmount = currencySymbol + amount;
	}

	/**
	 * 상품번호를 반환합니다.
	 * @return 상품번호
	 */
	public String getItemId() {
		return itemId;
	}

	/**
	 * 상점 상품번호를 반환합니다.
	 * @return 상점 상품번호
	 */
	public String getProductId() {
		return productId;
	}

	/**
	 * 가격을 반환합니다.
	 * @return 가격
	 */
	public String getAmount() {
		return amount;
	}

	/**
	 * 통화코드를 반환합니다.
	 * @return 통화코드
	 */
	public String getCurrencyCd() {
		return currencyCd;
	}

	/**
	 * 통화기호를 반환합니다.
	 * @return 통화기호
	 */
	public String getCurrencySymbol() {
		return currencySymbol;
	}

	/**
	 * 상품 명을 반환합니다.
	 * @return 상품명
	 */
	public String getDispName() {
		return dispName;
	}

	/**
	 * 상품 설명을 반환합니다.<br>
	 * 값이 없을 경우 빈 문자열이 반환됩니다.
	 * @return 상품 설명
	 */
	public String getDispNote() {
		return dispNote;
	}

	public String getDsntRate() {
		return dsntRate;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getSource() {
		return source;
	}

	public List<Reward> getRewards() {
		return rewards;
	}

	/**
	 * 가격 기호가 포함된 가격을 반환합니다.
	 * @return 통화기호가 포함된 가격
	 */
	public String getDispAmount() {
		return dispAmount;
	}
	
	/**
	 * Appends one Reward per array element, reading ITEMID and ITEMNAME with "" for absent keys.
	 * An element that is not an object throws, is printed and skipped, so the later elements still
	 * load.
	 */
	private void getRewardData(JSONArray array){
		if(array != null){
			for(int i = 0;i < array.length(); i++){
				try {
					JSONObject obj = array.getJSONObject(i);
					Reward reward = new Reward(obj.optString("ITEMID"), obj.optString("ITEMNAME"));
					rewards.add(reward);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setDispName(String dispName) {
		this.dispName = dispName;
	}

	public void setDispNote(String dispNote) {
		this.dispNote = dispNote;
	}

	public void setCurrencyCd(String currencyCd) {
		this.currencyCd = currencyCd;
	}

	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setDispAmount(String dispAmount) {
		this.dispAmount = dispAmount;
	}

	public void setDsntRate(String dsntRate) {
		this.dsntRate = dsntRate;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public void setSource(String source){
		this.source = source;
	}

	/**
	 * Short form with only the id, currency code and symbol, amount, display amount and source;
	 * store product number, name, note, image, discount rate and rewards are left out.
	 */
	public JSONObject getJSONObject() throws JSONException, UnsupportedEncodingException{
		JSONObject o = new JSONObject();
		o.put("PRODUCT_NO", itemId);
		o.put("CURRENCY_CD", currencyCd);
		// Only the symbol and display amount are URL-encoded as UTF-8, so "$1.99" becomes
		// "%241.99" and a space becomes "+"; the declared UnsupportedEncodingException comes from
		// this encode call.
		o.put("CURRENCY_SYMBOL", URLEncoder.encode(currencySymbol, "UTF-8"));
		o.put("AMOUNT", amount);
		o.put("DISP_AMOUNT", URLEncoder.encode(dispAmount, "UTF-8"));
		o.put("SOURCE", source);
		return o;
	}
	
	/**
	 * Full, unencoded form including the rewards. Read back through the JSON constructor,
	 * DISP_AMOUNT is rebuilt from the symbol and amount, and SOURCE is reset to "zalvovan".
	 */
	static public JSONObject getJSONObject(IAPSku sku) throws JSONException{
		JSONObject obj = new JSONObject();
		obj.put("PRODUCT_NO", sku.getItemId());
		obj.put("STORE_PRODUCT_NO", sku.getProductId());
		obj.put("AMOUNT",  sku.getAmount());
		obj.put("CURRENCY_CD", sku.getCurrencyCd());
		obj.put("CURRENCY_SYMBOL", sku.getCurrencySymbol());
		obj.put("DISP_AMOUNT", sku.getDispAmount());
		obj.put("PRODUCT_NAME", sku.getDispName());
		obj.put("PRODUCT_NOTE", sku.getDispNote());
		obj.put("IMG_URL", sku.getImgUrl());
		obj.put("DISCOUNT_RATE", sku.getDsntRate());
		obj.put("SOURCE", sku.getSource());
		
		// Rewards are written through Reward.getJSONObject with the same ITEMID and ITEMNAME keys
		// that getRewardData reads, so they survive a round trip.
		JSONArray array = new JSONArray();
		List<Reward> rewards = sku.getRewards();
		for(Reward reward : rewards){
			array.put(reward.getJSONObject());
		}
		obj.put("REWARD_ITEM", array);
		return obj;
	}
	
	/**
	 * Inner, non-static class, so each Reward is bound to an IAPSku instance; getRewardData
	 * creates them from parsed JSON.
	 */
	public class Reward{
		private String itemId = "";		//아이템 코드
		private String itemName = "";	//아이템 이름
		
		public Reward(String itemId, String itemName){
			this.itemId = itemId;
			this.itemName = itemName;
		}
		
		public String getItemId(){
			return this.itemId;
		}
		
		public String getItemName(){
			return this.itemName;
		}
		
		public JSONObject getJSONObject(){
			JSONObject obj = new JSONObject();
			try{
				obj.put("ITEMID", itemId);
				obj.put("ITEMNAME", itemName);
			}catch(JSONException e){
				// A failed put is only printed, and the object is returned with whatever keys were
				// already set.
				e.printStackTrace();
			}
			return obj;
		}
	}
}
