package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.factory.IAPFactory;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.pay.proxy.FraudProxy;
import net.zalvovan.m.billing.raven.sku.SkuManager;
import net.zalvovan.m.billing.raven.sku.SkuManagerFactory;

/**
 * Static front over one shared instance. createIAP must succeed before getRemainTransactions,
 * purchase or consumeItems, because they call instance.iap directly.
 */
public class IAP{
	private static final String VERSION 					= "4.1.3";
	private static String platformId						= "";
	private static String zoneType						= "real";
	private static boolean isDebuggable 					= false;
	/**
	 * Grows with every line logged while debugging and is kept for the life of the process.
	 */
	private static StringBuffer logString 				= new StringBuffer();
	
	static final Object lock = new Object();
	static IAP theInstance = null;
	
	private IIAP iap 										= null;
	private String type 									= null;
	
	private Context context								= null;
	private OnPurchaseListener purchaseListener 			= null;
	private OnGetRemainTransactionsListener getRemainTransactionListener = null;
	private OnConsumeItemsListener consumeListener = null;
	
	/**
	 * IAP 라이브러리의 버전 값을 반환합니다.
	 * @return 라이브러리 버전 값
	 */
	public static String getVersion(){
		return VERSION;
	}
	
	public static void logIAP(String tag, String message){
		if(isDebuggable == true){
			Log.i(tag, message);
			logString.append("[" + tag + "] " + message);
			logString.append("\n");
		}
	}
	
	public static boolean getDebuggable(){
		return isDebuggable;
	}

	/**
	 * 게임에서 사용할 서비스 존을 설정합니다.<br>
	 * dev일 경우 디버깅 모드가 활성화됩니다.
	 * @param zone 서비스 존
	 */
	public static void setZone(String zone){
		// "dev" in any letter case turns debugging on. No zone turns it off here. The zone is
		// stored in lower case; no zone is stored as null.
		if(zone != null && zone.toLowerCase().equalsIgnoreCase("dev"))
			isDebuggable = true;
		zoneType = zone != null ? zone.toLowerCase() : null;
	}
	
	public static String getZone(){
		return zoneType;
	}
	
	/**
	 * IAP 라이브러리의 log 출력 시, ZalvovanS의 Log 클래스 이용 여부를 설정합니다.
	 * @param isUsed Log 클래스 사용 여부
	 */
	public static void setUseNmsLog(boolean isUsed) {
		LogManager.setUsed(isUsed);
	}
	
	/**
	 * SKU 조회 시, 에러 코드를 Alert 메세지로 출력할 지 여부를 설정합니다.
	 * 
	 * @param isUsed Alert 메세지 출력 여부
	 */
	public static void setUseSkuAlert(boolean isUsed) {
		SkuManager.setUseAlert(isUsed);
	}
	
	
	
	/**
	 * 마지막 결제 요청에 사용된 플랫폼 ID를 반환합니다.
	 * 
	 * @return platformId
	 */
	public static String getPlatformId() {
		return platformId == null ? "" : platformId;
	}
	
	/**
	 * IAP 객체를 생성합니다.
	 * 
	 * @param storeType 구글, 원스토어 같은 상점의 종류
	 * @param debuggable 디버깅 모드의 실행 유무
	 * @return IAP 객체 생성 성공 여부
	 */
	@Deprecated
	public static boolean createIAP(StoreType storeType, boolean debuggable){
		if (storeType  == null)
			return false;
		return createIAP(storeType.getType(), debuggable);
	}
	
	/**
	 * IAP 객체를 생성합니다.
	 * 
	 * @param storeType 구글, 원스토어 같은 상점의 종류
	 * @param debuggable 디버깅 모드의 실행 유무
	 * @return IAP 객체 생성 성공 여부
	 */
	public static boolean createIAP(String storeType, boolean debuggable){
		
		// This overwrites the debug flag, so calling createIAP with false after setZone("dev")
		// turns debugging off again.
		isDebuggable = debuggable;
		boolean created = false;
		// Passing null skips the ADID setup in get.
		IAP instance = IAP.get(null);
		if(instance != null){
			// The type is stored even when the factory returns null, but getStoreType hides it in
			// that case.
			instance.type = storeType;
			instance.iap = IAPFactory.create(storeType);
			if(instance.iap != null)					// API 초기화가 제대로 되었으면 아래 flag설정
				created = true;
		}
		return created;
	}
	
	/**
	 * 생성된 IAP 객체의 결제 상점 종류를 반환합니다.
	 * @return 상점 종류 문자열
	 */
	public static String getStoreType() {
		// Returns null until createIAP has produced a store implementation.
		IAP instance = IAP.get(null);
		String result = null;
		if (instance.iap != null) {
			result = instance.type;
		}
		return result;
	}
	
	/**
	 * 남은 트랜잭션의 목록을 요청합니다.<br>
	 * 컨슘 아이템이 남아 있다면 결제하지 않는 것이 좋습니다.
	 * 
	 * @param context 현재 Activity Context
	 * @param l 트랜잭션 목록 수신 리스너
	 */
	public static void getRemainTransactions(Context context, OnGetRemainTransactionsListener l){
		IAP instance = IAP.get(context);
		// Each call replaces the previous listener, so only the latest caller gets
		// onGetRemainTransactions.
		instance.getRemainTransactionListener = l;
		instance.context = context;
		instance.iap.getRemainTransactions(context, l);
	}
	
	/**
	 * 결제를 요청합니다.<br>
	 * 결제가 완료되도 컨슘이 꼭 필요합니다.
	 * 
	 * @param activity 현재 Activity
	 * @param purchaseData 결제 요청 데이터
	 * @param l 결제 결과 수신 리스너
	 */
	public static void purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener l){
		IAP instance = IAP.get(activity);
		instance.purchaseListener = l;
		instance.context = activity;
		
		// Recorded before the request so getPlatformId reports the most recent purchase.
		IAP.platformId = purchaseData.getPlatformId();
		
		LogManager.sendVersionLog(activity, "IAP", getVersion());
		LogManager.sendVersionLog(activity, "IAP_" + instance.iap.getStoreType(), instance.iap.getIapSdkVersion());
		// toJSONString gives null when the purchase data's result is not 0.
		instance.iap.purchase(activity, purchaseData.toJSONString(), purchaseData.getTransactionId(), l);
	}
	
	/**
	 * 컨슘을 요청합니다.
	 * 
	 * @param context 현재 Activity Context
	 * @param consume 컨슘 요청 데이터
	 * @param result 컨슘 결과 수신 리스너
	 */
	public static void consumeItems(Context context, ConsumeData consume, OnConsumeItemsListener result){
		IAP instance = IAP.get(context);
		instance.consumeListener = result;
		instance.context = context;
		instance.iap.consumeItems(context, consume.getConsumeData(), result);
	}
	
	/**
	 * SKU 정보를 요청합니다.
	 * 
	 * @param context 현재 Activity Context
	 * @param data SKU 요청 정보
	 * @param listener SKU 정보 수신 리스너
	 */
	public static void skuList(Context context, SkuData data, OnSkuListener listener) {
		IAP instance = IAP.get(context);
		instance.context = context;
		// Does not use the store implementation, so it works without createIAP.
		SkuManagerFactory.newInstance(context).querySkuList(data.toJSONString(), listener);
	}
	
	/**
	 * 안티 프로드 앱을 실행합니다.
	 * @param activity	현재 Activity
	 * @param transactionData	수신 데이터
	 * @param listener	취소, 실패, 성공 결과 리스너
	 */
	public static void antiFraud(Activity activity, TransactionData transactionData, OnFraudListener listener) {
		IAP instance = IAP.get(activity);
		instance.context = activity;
		FraudProxy.newInstance().launchFraudView(activity, transactionData, listener);
	}
	
	/**
	 * 결제 결과를 반환합니다.
	 * 
	 * @param result IAP 구매 요청 결과값
	 * @param purchases 구매 정보 객체
	 */
	public static void onPurchase(IAPResult result, Purchase purchases) {

		IAP instance = IAP.get(null);

		// instance.context is whatever the last request stored, or null if there was none.
		LogManager.sendPurchaseLog(instance.context, result, purchases);

		if (instance != null && instance.purchaseListener != null) {
			instance.purchaseListener.onPurchase(result, purchases);
		}
	}
	
	/**
	 * 남은 트랜젝션 내역을 반환합니다.
	 * 
	 * @param result IAP 구매 요청 결과값
	 * @param purchases 구매 정보 배열 객체
	 */
	public static void onGetRemainTransactions(IAPResult result, List<Purchase> purchases) {

		IAP instance = IAP.get(null);
		
		LogManager.sendGetRemainLog(instance.context, result, purchases);
		
		if (instance != null && instance.getRemainTransactionListener != null) {
			instance.getRemainTransactionListener.onGetRemainTransactions(result, purchases);
		}
	}
	
	/**
	 * ConsumeItem 결과를 반환합니다.
	 * 
	 * @param result IAP 구매 요청 결과값
	 * @param purchases 구매 정보 배열 객체
	 */
	@SuppressWarnings("unchecked")
	public static void onConsumeItems(IAPResult result, Object purchases) {

		IAP instance = IAP.get(null);
		// Turns the purchases into a list only for the consume log. A single Purchase is wrapped.
		// An empty list or any other type leaves p null.
		if (purchases != null ) {

			List<Purchase> p = null;

			if (purchases instanceof Purchase) {
				p = new ArrayList<Purchase>();
				p.add((Purchase) purchases);
			} else if (purchases instanceof ArrayList<?>) {
				try {
					ArrayList<Purchase> purchaseArray = (ArrayList<Purchase>) purchases;
					if (!purchaseArray.isEmpty()) {
						p = new ArrayList<Purchase>();
						p.addAll(purchaseArray);
					}
				} catch (Exception e) {
					IAP.logIAP("IAP", "Parse Error : " + purchases.toString());
				}
			}
			LogManager.sendConsumeLog(instance.context, result, p);
		}

		if (instance != null && instance.consumeListener != null) {
			// The listener gets only the result, never the purchases.
			instance.consumeListener.onConsumeItems(result);
		}
	}
	
	/**
	 * Creates the shared instance lazily under the lock. Every call with a non-null context runs
	 * the ADID setup again.
	 */
	private static IAP get(Context context){
		synchronized(lock){
			if(theInstance == null)
				theInstance = new IAP();
			if(context != null)
				Utility.initADID(context);
		}
		return theInstance;
	}
}
