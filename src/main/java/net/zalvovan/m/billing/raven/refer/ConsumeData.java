/*
 * Turns a consume response from the server into a result code, per-transaction Result records and
 * a list of Purchase objects carrying those transaction ids. The constructor runs parseResponse,
 * which reads resCode through getResultCode and then the "results" array through getResultData.
 * The isPurchase flag decides which entries become Purchases, while every parsed entry is kept as
 * a Result. getObject builds an instance from a wrapper JSON, and setConsumeData replaces the
 * purchase list.
 */
package net.zalvovan.m.billing.raven.refer;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeData {
	private boolean isPurchase  = true;
	
	/**
	 * -1 when resCode is absent or the response is empty, 0 on success, -999 when the JSON cannot
	 * be parsed.
	 */
	private int result 							  = -1;
	private List<Purchase> mPurchases = new ArrayList<Purchase>();
	private List<Result> mResults = new ArrayList<ConsumeData.Result>();
	

	public ConsumeData(boolean isPurchase, String serverResponse){
		this.isPurchase = isPurchase;
		this.parseResponse(serverResponse);
	}
	
	/**
	 * 컨슘 요청의 통신 결과를 반환합니다. <br>
	 * 값이 0일 경우 성공이며 값이 0이 아닐 경우 실패입니다.
	 * @return 통신 결과
	 */
	public int getResult(){
		return result;
	}
	
	/**
	 * 컨슘 요청에 사용된 컨슘 정보(트렌젝션 ID) 리스트를 반환합니다.
	 * @return 컨슘 정보 리스트
	 */
	public List<Purchase> getConsumeData(){
		return mPurchases;
	}
	
	public List<Result> getResults(){
		return mResults;
	}
	
	/**
	 * 컨슘 요청에 사용할 컨슘 정보 리스트를 설정합니다.
	 * @param purchases 컨슘 정보 리스트
	 */
	public void setConsumeData(List<Purchase> purchases){
		mPurchases.clear();
		mPurchases.addAll(purchases);
	}

	private void parseResponse(String serverResponse){
		try{
			this.result = this.getResultCode(serverResponse);
			if(this.result == 0) {
				List<Result> results = this.getResultData(serverResponse);
				if(results.size() > 0){
					for(Result result : results){
						// With isPurchase true, an entry whose result is 1 is kept only in
						// mResults, while 0 and 2 also yield a Purchase; with isPurchase false
						// every entry yields one.
						if(result.result == 0 ||
								(result.result == 2 ||
										!isPurchase)){
							// 정상인 경우와 재컨슘인 경우는 모두 성공 처리.
							
							PurchaseImpl purchaseData = new PurchaseImpl();
							purchaseData.setTransactionId(result.transactionId);
							mPurchases.add(purchaseData);
						}
						mResults.add(result);
					}
				}
			}
			else if (this.result != 0 &&
					!isPurchase) {
				
				// Even when resCode is nonzero, a non-purchase response still turns each listed
				// entry into a Purchase and a Result.
				List<Result> results = this.getResultData(serverResponse);
				if(results.size() > 0){
					for(Result result : results){
						PurchaseImpl purchaseData = new PurchaseImpl();
						purchaseData.setTransactionId(result.transactionId);
						mPurchases.add(purchaseData);
						mResults.add(result);
					}
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
			this.result = -999;
		}
	}
	
	private List<Result> getResultData(String serverResponse){
		List<Result> results = new ArrayList<ConsumeData.Result>();
		try{
			JSONObject jsonObj = new JSONObject(serverResponse);
			JSONArray resultsObj = jsonObj.getJSONArray("results");
			for ( int i = 0; i < resultsObj.length(); i++ ) {
				JSONObject obj = resultsObj.getJSONObject(i);
				
				long transactionId = 0;
				int result = -1;
				
				if(obj.has("transactionId"))
					transactionId = Long.parseLong(obj.optString("transactionId", "0"));
				if(obj.has("result"))
					result = obj.optInt("result", -1);
				
				Result results_instance = new Result(transactionId, result);
				results.add(results_instance);
			}
		}catch(JSONException e){
			e.printStackTrace();
			this.result = -999;
		}
		return results;
	}
	
	private int getResultCode(String serverResponse) throws JSONException {
		int resultCode = -1;
		if(serverResponse != null && serverResponse.length() > 0){
			JSONObject jsonObj = new JSONObject(serverResponse);
			if(jsonObj.has("resCode")){
				resultCode = jsonObj.optInt("resCode", -1);		
			}
		}
		return resultCode;
	}
	
	/**
	 * A missing isPurchased reads as false and a missing serverResponse as "", giving resCode -1;
	 * the non-purchase branch then fails to parse "" and result ends as -999.
	 */
	static public ConsumeData getObject(String json) throws JSONException{
		JSONObject obj = new JSONObject(json);
		
		boolean isPurchased = obj.optBoolean("isPurchased");
		String serverResp = obj.optString("serverResponse");
		
		ConsumeData consumeData = new ConsumeData(isPurchased, serverResp);
		return consumeData;
	}
	
	public class Result{
		public long transactionId 	= 0;
		public int result 				= -1;
		
		public Result(long transactionId, int result){
			this.transactionId = transactionId;
			this.result = result;
		}
	}
}
