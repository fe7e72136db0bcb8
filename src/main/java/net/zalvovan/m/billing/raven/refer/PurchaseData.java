package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase request data built from the server reply. Fields other than the platform ones are
 * filled only when resCode is 0.
 */
public class PurchaseData {
	private String applicationId 	= "";					//nMarble application ID
	private String applicationKey 	= "";
	private String productId			= "";
	private String accessToken		= "";
	private String platformId 		= "";					//Zalvovan token, FB token 등의 플랫폼 관련 ID (Token)
	private String platformCode 	= "";					//Token의 플랫폼구분 코드(ZalvoVan:NM/FaceBook:FB/Kakao:KK)
	private String accountSeq 		= "";					//nMarble Network ID 번호
	private String countryCode 		= "KR";					//국적(국가코드)
	private String urlInfo 			= "";

	private long transactionId 			= 0;
	private int amount					= 0;
	private int result 					= -1;

	public PurchaseData(String platformId, String platformCode, String serverResponse){
		//if code is exist, convert code
		String pCode = "";
		// Known platform names map to codes regardless of case, for example "Kakao" becomes "KK".
		// Any other value is passed through unchanged.
		if(platformCode.equalsIgnoreCase("kakao"))
			pCode = "KK";
		else if(platformCode.equalsIgnoreCase("zalvovan"))
			pCode = "NM";
		else if(platformCode.equalsIgnoreCase("facebook"))
			pCode = "FB";
		else if(platformCode.equalsIgnoreCase("band"))
			pCode = "BA";
		else if(platformCode.equalsIgnoreCase("afreeca"))
			pCode = "AF";
		else
			pCode = platformCode;
		//Token 설정
		this.platformId = platformId;
		// The account number defaults to the platform ID until setAccountSeq is called.
		accountSeq = platformId;
		//Platform 정보 설정
		this.platformCode = pCode;
		//ServerResP 처리
		this.parseResponse(serverResponse);
	}
	
	/**
	 * 결제 요청의 통신 결과를 반환합니다. <br>
	 * 값이 0일 경우 성공이며 값이 0이 아닐 경우 실패입니다.
	 * @return 통신 결과
	 */
	public int getResult(){
		return this.result;
	}
	
	/**
	 * 결제 요청 응답에 저장되어 있던 상점 ID 정보를 반환합니다.
	 * @return 상점 ID
	 */
	public String getApplicationId(){
		return this.applicationId;
	}
	
	/**
	 * 결제 요청 응답에서 사용 가능한 콘솔 트렌젝션 ID 번호를 반환합니다.
	 * @return 콘솔 트렌젝션 ID
	 */
	public long getTransactionId(){
		return this.transactionId;
	}
	
	/**
	 * Token 정보 설정 생성자에 저장한 유저 플랫폼 ID 설정 값을 조회 합니다.
	 * @return 유저 플랫폼 ID 설정 값
	 */
	public String getPlatformId(){
		return this.platformId;
	}
	/**
	 * Token 정보 설정 생성자에 저장한 토큰의 플랫폼 구분 코드 설정 값을 조회 합니다.
	 * @return 유저 플랫폼 코드 설정 값
	 */
	public String getPlatformCode(){
		return this.platformCode;
	}
	
	/**
	 * 결제 요청시 사용된 상점 ID 정보를 변경합니다.
	 * @param applicationId
	 */
	public void setApplicationId(String applicationId){
		this.applicationId = applicationId;
	}
	
	/**
	 * 결제 요청시 사용된 트렌젝션 ID 정보를 변경합니다.
	 * @param transactionId
	 */
	public void setTransactionId(long transactionId){
		this.transactionId = transactionId;
	}
	
	/**
	 * 플랫폼 내부 계정 정보를 설정합니다.
	 * @param accountSeq
	 */
	public void setAccountSeq(String accountSeq){
		this.accountSeq = accountSeq;
	}
	
	/**
	 * 결제 요청시 유저의 국가 정보를 지정합니다. 기본값은 대한민국입니다. (KR)
	 * @param countryCode 유저 국가 코드 정보
	 */
	public void setCountryCode(String countryCode){
		this.countryCode = countryCode;
	}
	
	/**
	 * 토큰 정보를 설정합니다.
	 * @param accessToken 토큰 정보
	 */
	public void setAccessToken(String accessToken){
		this.accessToken = accessToken;
	}

	public String toJSONString(){
		String result = null;
		// Returns null unless the reply had resCode 0. userId and platformId carry the same value.
		if(this.result == 0){
			JSONObject obj = new JSONObject();
			try {
				obj.put("applicationId", applicationId);
				obj.put("productId", productId);
				obj.put("accountSeq", accountSeq);
				obj.put("userId", platformId);
				obj.put("amount", amount);
				obj.put("applicationKey", applicationKey);
				obj.put("accessToken", accessToken);
				obj.put("platformCode", platformCode);
				obj.put("platformId", platformId);
				obj.put("CountryCD", countryCode);
				obj.put("urlInfo", urlInfo);
				result = obj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
		return result;
	}

	private void parseResponse(String serverResponse){
		// An empty or null reply gives -1 without parsing.
		if(serverResponse == null || serverResponse.length() == 0){
			this.result = -1;
		}else{
			try {
				JSONObject jsonObj = new JSONObject(serverResponse);
				// A reply with no resCode also gives -1.
				this.result = jsonObj.optInt("resCode", -1);
				if(this.result == 0){
					if(jsonObj.has("transactionId"))
						this.transactionId = Long.parseLong(jsonObj.optString("transactionId", "0"));
					if(jsonObj.has("applicationId"))
						this.applicationId = jsonObj.optString("applicationId");
					if(jsonObj.has("productId"))
						this.productId = jsonObj.optString("productId");
					if(jsonObj.has("amount"))
						this.amount = jsonObj.optInt("amount");
					if(jsonObj.has("applicationKey"))
						this.applicationKey = jsonObj.optString("applicationKey");
					if(jsonObj.has("urlInfo")) {
						this.urlInfo = jsonObj.optString("urlInfo");
					}

					// strMac wins over token. An amount inside Etc01 replaces the top-level
					// amount.
					if(jsonObj.has("Etc01")){
						JSONObject etcObj = jsonObj.getJSONObject("Etc01");
						if(etcObj.has("strMac"))
							this.accessToken = etcObj.optString("strMac");
						else if(etcObj.has("token"))
							this.accessToken = etcObj.optString("token");
						if(etcObj.has("amount"))
							this.amount = Integer.parseInt(etcObj.optString("amount"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// -999 marks a parse failure. Fields set before the failure keep their values.
				this.result = -999;
			}
		}
	}
	
	static public PurchaseData getObject(String json) throws JSONException{
		JSONObject obj = new JSONObject(json);
	
		// Missing keys come through as "".
		String platformId = obj.optString("platformId");
		String platformCode = obj.optString("platformCode");
		String serverResp = obj.optString("serverResponse");
		
		PurchaseData purchaseData = new PurchaseData(platformId, platformCode, serverResp);
		return purchaseData;
	}
}
