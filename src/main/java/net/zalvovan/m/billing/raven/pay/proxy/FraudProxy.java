/*
 * Starts the refund-mode payment screen for anti-fraud handling and forwards its result to an
 * OnFraudListener. launchFraudView checks that game code, platform id, platform code and store
 * type are present, then tags the data with the fraud mode flag. It opens PayView with the refund
 * prefix and a front URL chosen by zone, then sends an anti-fraud log.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import android.app.Activity;
import android.content.Context;

import com.cynovia.common.Log;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayView;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class FraudProxy
{
    private static final String TAG = "FraudProxy";
    
    public FraudProxy()
    {
    }
    
    public static FraudProxy newInstance()
    {
        FraudProxy vProxy = new FraudProxy();
        return vProxy;
    }
    
    public void launchFraudView(Activity aActivity, TransactionData aData, final OnFraudListener aListener)
    {
        // Missing data, a null aData included, is reported as PARAMETER_INVALIDATE without
        // starting anything.
        if (checkTransactionData(aData) == false)
        {
            if (aListener != null)
            {
                aListener.onFraud(new IAPResult(IAPResponse.PARAMETER_INVALIDATE));
            }
        }
        else
        {
            aData.setModeFlag(ProxyConstants.MODE_FLAG__FRAUD);
            
            PayView.startSelfPay(aActivity, getEnvironmentConfig(aActivity), aData, ProxyConstants.PAY_TID_PREFIX__REFUND, new OnPayCallback() {
                @Override
                public void onPay(IAPResult aResult, int aResCode, String aPurchaseData) {
                    if ( aListener != null )
                    {
                        aListener.onFraud(aResult);
                    }
                }
            });
            
            // Sent right after the screen is started, not after its result arrives.
            LogManager.sendAntiFraudLog(aActivity, aData);
        }
    }

    private boolean checkTransactionData(TransactionData aData)
    {
        return aData != null &&
               Utility.isEmpty(aData.getGameCode()) == false &&
               Utility.isEmpty(aData.getPlatformId()) == false && 
               Utility.isEmpty(aData.getPlatformCode()) == false &&
               Utility.isEmpty(aData.getStoreType()) == false;
    }

    private PayEnvironment getEnvironmentConfig(Context aContext)
    {
        // The dev zone uses the dev host; every other zone uses the release host.
        String frontUrl = (Utility.isDevZone()) ? ProxyConstants.FRAUD_FRONT_HOME__DEV : ProxyConstants.FRAUD_FRONT_HOME__REL;
        // The setting "billing.fraudFrontUrl" overrides both hosts.
        String setting = Log.getStringFromMetadata(aContext, "billing.fraudFrontUrl");
        frontUrl = (setting != null) ? setting : frontUrl;

        // The environment is built with only the front URL set here.
        return new PayEnvironment.Builder().setFrontUrl(frontUrl).build(aContext);
    }
}
