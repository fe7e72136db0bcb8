/*
 * Runs a web-based payment screen as its own activity and reports the outcome to a caller-supplied
 * callback. startSelfPay stores the callback in a static map under a generated id, then starts the
 * activity with the transaction data, environment, id and prefix as extras. onCreate restores
 * those extras, builds the transaction, web helper and JavaScript bridge, runs the remain flow and
 * then, whatever its result, loads the front page with the transaction's details. The page calls
 * back through the bridge to buy an item, which runs the pay flow and answers the page with a
 * result code, or to close the view or the app. Closing through finishedActivity delivers the
 * result once, removes the callback and marks the close as normal, so onDestroy does not exit the
 * process.
 */
package net.zalvovan.m.billing.raven.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.DeviceManager;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.helper.WvHelper;
import net.zalvovan.m.billing.raven.helper.WvHelperListener;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.TransactionData;

/**
 * <b> 결제 창 Activity </b>
 * <p>
 * 결제 웹 페이지를 띄우고 웹 페이지의 결제 요청을 처리
 * </p>
 */
public class PayView extends Activity
{
    private static final String TAG = "PayView";

    /**
     * Set from the "env" extra; its closable flag decides whether the back key closes the screen
     * and whether onDestroy exits the process.
     */
    private PayEnvironment mEnvironment;
    private TransactionData mTransactionData;
    private WvHelper mHelper;
    private HelperListener mHelperListener;
    private PaymentBridge mBridge;

    /**
     * Created in prepareActivty and released in onDestroy; it runs both the remain flow and the
     * pay flow.
     */
    private PayTransaction mPayTransaction;

    /**
     * Set only by finishedActivity, just before finish(), so onDestroy can tell a requested close
     * from any other destruction.
     */
    private boolean isNormalClose = false;

    /**
     * Static so the callback outlives the Intent hop: an Intent cannot carry the callback object,
     * only its id under the "id" extra, and the new activity looks the callback up by that id.
     */
    private static Map<Long, OnPayCallback> vPayCallbacks = new HashMap<Long, OnPayCallback>();
    /**
     * Passed to the remain flow; it stays '0' unless the starter supplies another value, for
     * example '5' from the fraud proxy.
     */
    private char mRemainPrefix = '0';
    /**
     * Key into vPayCallbacks, read from the "id" extra.
     */
    private long mIdentifer = 0;
    /**
     * Guards against adding the web view a second time when the page-finish event fires again.
     */
    private boolean isLaunched = false;

    public static void startSelfPay(Activity aActivity, PayEnvironment aEnvironment, TransactionData aData, char aRemainPrefix, OnPayCallback aCallback)
    {
        long vIdentifer = Utility.generateTransactionId();
        // The callback is registered before validation, under the id that the started activity
        // later reads back.
        vPayCallbacks.put(vIdentifer, aCallback);
        try
        {
            // Store type, game code, platform id and platform code must all be non-empty;
            // otherwise the callback gets PARAMETER_INVALIDATE at once and no activity starts.
            if ((Utility.isEmpty(aData.getStoreType()) || Utility.isEmpty(aData.getGameCode()) || Utility.isEmpty(aData.getPlatformId()) || Utility.isEmpty(aData.getPlatformCode())) == false)
            {
                Intent vIntent = new Intent(aActivity, PayView.class);
                // Transaction data travels as a JSON string and is parsed again in
                // checkingIntentData.
                vIntent.putExtra("tdata", aData.toJSONString());
                vIntent.putExtra("env", aEnvironment);
                vIntent.putExtra("id", vIdentifer);
                vIntent.putExtra("remain", aRemainPrefix);
                
                vIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                aActivity.startActivity(vIntent);
            }
            else
            {
                if ( aCallback != null )
                {
                    aCallback.onPay(new IAPResult(IAPResponse.PARAMETER_INVALIDATE), IAPResponse.PARAMETER_INVALIDATE.getResponse(), null);
                    IAP.logIAP(TAG, "transactionData parameter error.");
                }
            }
        }
        catch (Exception e)
        {
            // Any exception while building or starting the Intent, such as one raised by a null
            // aData, is reported as INITIALIZE_FAIL.
            if ( aCallback != null ){
                aCallback.onPay(new IAPResult(IAPResponse.INITIALIZE_FAIL),IAPResponse.INITIALIZE_FAIL.getResponse(), null);
            }
        }
    }

    @Override
    public void onCreate(Bundle aSavedInstanceState)
    {
        IAP.logIAP(TAG, "PayView onCreate");

        super.onCreate(aSavedInstanceState);

        Bundle vBundle = getIntent().getExtras();
        if (vBundle != null)
        {
            // Setup and the flow run only when the extras parse; prepareActivty must come before
            // launchPayFlow because the flow uses the transaction and web helper that it creates.
            if (checkingIntentData(vBundle))
            {
                prepareActivty();
                launchPayFlow();
            }
        }
        else
        {
            finishedActivity(IAPResponse.PARAMETER_INVALIDATE.getResponse());
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mPayTransaction != null)
        {
            // The transaction is released before the closability check, so it is freed whichever
            // way the activity ends.
            mPayTransaction.finalize();
            mPayTransaction = null;
        }

        // A non-closable screen that is destroyed without going through finishedActivity ends the
        // whole process with System.exit(0).
        if (mEnvironment != null && mEnvironment.isClosable() == false && isNormalClose == false)
        {
            System.exit(0);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        // When the environment is not closable the back key is ignored; otherwise it reports
        // PURCHASE_CANCELD to the caller and closes.
        if (mEnvironment.isClosable() == true)
        {
            finishedActivity(IAPResponse.PURCHASE_CANCELD.getResponse());
        }
    }

    /**
     * Returns true only when "tdata" is a non-empty string that parses and "env" holds a
     * PayEnvironment; any exception, such as a parse failure, also yields false. A missing prefix
     * defaults to '0' and a missing id to 0.
     */
    private boolean checkingIntentData(Bundle aBundle)
    {
        boolean vRet = false;
        try
        {
            String vTransactionDataStr = aBundle.getString("tdata");
            if (vTransactionDataStr != null && vTransactionDataStr.length() > 0)
            {
                mTransactionData = TransactionData.getObject(vTransactionDataStr);

                mEnvironment = (PayEnvironment) aBundle.getSerializable("env");
                if (mEnvironment == null)
                {
                    vRet = false;
                }
                else
                {
                    mRemainPrefix = aBundle.getChar("remain", '0');
                    mIdentifer = aBundle.getLong("id");

                    vRet = true;
                }
            }
        }
        catch (Exception e)
        {
            vRet = false;
        }
        return vRet;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    private void prepareActivty()
    {
        try
        {
            mPayTransaction = PayTransaction.newInstance(mEnvironment);

            mHelper = new WvHelper(this);
            mBridge = new PaymentBridge(this);
            mHelperListener = new HelperListener();

            mHelper.init(this, mHelperListener, false, true);
            // The bridge is exposed to the page's JavaScript under the name "IAP", which is how
            // the page reaches requestPay, closeView and closeApp.
            mHelper.enableJavascriptInterface(mBridge, "IAP");

            // An empty placeholder layout is shown first; the web view is added only when the page
            // reports that it has finished, in HelperListener.onPaymentFinish.
            LinearLayout vContent = new LinearLayout(this);
            vContent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
            this.setContentView(vContent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any setup failure closes the screen with EXCEPTION_OCCURE.
            finishedActivity(IAPResponse.EXCEPTION_OCCURE.getResponse());
        }
    }

    private void finishedActivity(int aResult)
    {
        // The result is delivered only if a callback is still registered, and the entry is then
        // removed, so a second call for the same id reports nothing.
        if ( vPayCallbacks.get(mIdentifer) != null )
        {
            // The message is looked up from the code, for example the PURCHASE_CANCELD message
            // when the back key closes the screen.
            IAPResult vIapResult = new IAPResult(aResult, IAPResponse.getMessage(aResult));
            vPayCallbacks.get(mIdentifer).onPay(vIapResult, vIapResult.getResponse(), null);
            vPayCallbacks.remove(mIdentifer);
        }
        
        // Must be set before finish() so the onDestroy that follows skips the process exit.
        isNormalClose = true;
        finish();
    }

    private void finishedApp()
    {
        // Brings the home screen forward, then kills this process 300 ms later on a separate
        // thread; the pay callback is not invoked on this path.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);

        Thread thd = new Thread(new Runnable() { 
            public void run() { 
                try {Thread.sleep(300);} catch (InterruptedException e) { e.printStackTrace();}
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }); 

        thd.start();
    }
    
    private void launchPayFlow()
    {
        // Pending remain work runs first; its result is only logged, and the front page loads
        // whether it succeeded or not.
        mPayTransaction.startRemainFlow(this, mTransactionData, mRemainPrefix, new OnPayCallback() {
            @Override
            public void onPay(IAPResult aResult, int aResCode, String aPurchaseData) {
                IAP.logIAP(TAG, "reamain : " + aResult.getMessage());
                
                launchPayView();
            }
        });
    }
    
    private void launchPayView()
    {
        // Form data for the front page: game code, user account (the platform id), store type, a
        // fixed OS code and the device culture code.
        HashMap<String, String> vPostDatas = new HashMap<String, String>();
        vPostDatas.put("gameCd", mTransactionData.getGameCode());
        vPostDatas.put("userAccount", mTransactionData.getPlatformId());
        vPostDatas.put("storeType", mTransactionData.getStoreType());
        vPostDatas.put("osCd", "AOS");
        vPostDatas.put("languageCd", DeviceManager.getDeviceInfo(this).getCultureCode());

        // Only the exact SCREEN_ORIENTATION_LANDSCAPE value sends "L"; any other requested
        // orientation, including unspecified or sensor landscape, sends "P".
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        {
            vPostDatas.put("orientaion", "L");
        }
        else
        {
            vPostDatas.put("orientaion", "P");
        }
        
        mHelper.purchaseWithGetData(mEnvironment.getFrontUrl(), vPostDatas);
    }

    /**
     * Reached from the page through PaymentBridge.requestPay on the main thread. The fraud
     * transaction id is stored on the shared transaction data so responsePay can echo it back
     * after the pay flow finishes.
     */
    private void purchase(String aItemId, String aFraudTid)
    {
        mTransactionData.addParam("fraudTid", aFraudTid);
        mTransactionData.setItemId(aItemId);

        mPayTransaction.startPayFlow(this, mTransactionData, new OnPayCallback() {
            @Override
            public void onPay(IAPResult aResult, int aResCode, String aPurchaseData) {
                IAP.logIAP(TAG, "pay : " + aResult.getMessage());
                
                // Maps the flow result to a page code: success gives "SDK.PS", BILL_VERIFY_ERROR
                // gives "SDK.PF_01" and every other failure gives "SDK.PF".
                if ( aResult.isSuccess() )
                {
                    responsePay("SDK.PS");
                }
                else
                {                   
                    if (aResult.getResponse() == IAPResponse.BILL_VERIFY_ERROR.getResponse()) {
                        responsePay("SDK.PF_01");
                    }else {
                        responsePay("SDK.PF");
                    }
                }
            }
        });
    }

    /**
     * Calls the page's showMessage function with aMessage; failures are printed and ignored.
     */
    private void showMessage(String aMessage)
    {
        try
        {
            mHelper.execJavaScript("showMessage", aMessage);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void responsePay(String aResponseCode)
    {
        try
        {
            // Reads back the id stored in purchase; a missing one is sent as an empty string, so
            // the page function always gets two arguments.
            String vFraudTid = mTransactionData.getParam("fraudTid");

            mHelper.execJavaScript("responsePay", aResponseCode, vFraudTid == null ? "" : vFraudTid);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Receives web helper events; only an error event and the first finish event change the
     * screen.
     */
    private class HelperListener implements WvHelperListener
    {
        @Override
        public void onInitialize(WvHelperResponse aResponse, String aUrl)
        {
            IAP.logIAP(TAG, "Payment init " + aResponse.getResponse() + "|" + aResponse.getMessage());
        }

        @Override
        public void onPaymentComplete(WvHelperResponse aResponse, String aUrl)
        {
        }

        @Override
        public void onPaymentError(WvHelperResponse aResponse, String aUrl)
        {
            IAP.logIAP(TAG, "Payment Error " + aResponse.getResponse() + "|" + aResponse.getMessage());
            // A web error ends the screen and reports EXCEPTION_OCCURE to the caller.
            finishedActivity(IAPResponse.EXCEPTION_OCCURE.getResponse());
        }

        @Override
        public void onPaymentFinish(WvHelperResponse aResponse, String aUrl)
        {
            IAP.logIAP(TAG, "Payment finish : " + aUrl);
            
            if (isLaunched == false)
            {
                // A view that already has a parent cannot be added again, which is why the
                // isLaunched check is needed.
                addContentView(mHelper, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
                
                isLaunched = true;
            }
        }
    }

    /**
     * JavaScript calls arrive on a WebView background thread, so each method posts its work to the
     * handler. The handler is bound to the thread that built the bridge in prepareActivty, which
     * is the main thread.
     */
    public class PaymentBridge
    {
        private Context mContext;
        private final Handler handler = new Handler();

        PaymentBridge(Context aContext)
        {
            mContext = aContext;
        }

        @JavascriptInterface
        public void requestPay(final String aItemId, final String aFraudTid)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    purchase(aItemId, aFraudTid);
                }
            });
        }

        @JavascriptInterface
        public void closeView()
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    IAP.logIAP(TAG, "closeView form javascript");

                    // A close requested by the page counts as RESPONSE_OK, whether or not a
                    // purchase happened.
                    finishedActivity(IAPResponse.RESPONSE_OK.getResponse());
                }
            });
        }

        @JavascriptInterface
        public void closeApp()
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    IAP.logIAP(TAG, "closeApp form javascript");

                    finishedApp();
                }
            });
        }
    }
}
