/*
 * Handles incoming deep links whose scheme contains "nmiap", runs the segment named by the link's
 * host and answers with a new deep link back to the calling game. onCreate validates the Intent. A
 * "purchase" host runs its segment while this activity stays open; any other host finishes the
 * activity first and runs the segment on a background thread with the application context. Every
 * result, invalid input included, goes through sendDeepLink, which builds a "nm"+gameCode URI from
 * the callbackUri query value, appends the result code, message and any response pairs, starts it,
 * and finishes this activity if it is still referenced.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.Map;
import java.util.Set;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.BaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.pay.deeplink.factory.SegmentFactory;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;

public class DeepLinkProxy extends Activity
{
    private static final String TAG = "DeepLinkProxy";
    /**
     * Cleared once the activity has finished early, so the finally block in sendDeepLink only
     * finishes an activity that is still in use.
     */
    private Activity mActivity = null;

    @Override
    public void onCreate(Bundle aSavedInstanceState)
    {
        IAP.logIAP(TAG, "DeepLinkProxy onCreate");
        super.onCreate(aSavedInstanceState);

        mActivity = this;

        final Intent intent = getIntent();
        if (checkIntentData(intent) == false)
        {
            // Invalid links still try to answer with PARAMETER_INVALIDATE, using whatever query
            // values the link carries.
            sendDeepLink(intent.getData(), new IAPResult(IAPResponse.PARAMETER_INVALIDATE));
        }
        else
        {
            // Purchase keeps the activity alive because its segment receives this activity as its
            // context.
            if (intent.getData().getHost().equalsIgnoreCase(ProxyConstants.DEEPLINK_SEGMENT__PURCHASE))
            {
                segmentProcess(intent.getData());
            }
            else
            {
                // Non-purchase segments do not need the screen: it closes at once and the work
                // continues off the main thread.
                finish();
                mActivity = null;
                
                AsyncTask.execute(new Runnable() 
                {
                    @Override
                    public void run()
                    {
                        segmentProcess(intent.getData());                        
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        IAP.logIAP(TAG, "DeepLinkProxy onDestroy");
    }

    /**
     * Empty, so the back key cannot close the proxy while a segment is running.
     */
    @Override
    public void onBackPressed()
    {
    }

    private boolean checkIntentData(Intent intent)
    {
        IAP.logIAP(TAG, "receive uri : " + intent.getData().toString());
        // The scheme matches case-insensitively by containment, so "NMIAP" or "xnmiapx" also pass;
        // a non-empty host is required as well.
        return  intent != null &&
                Utility.isEmpty(intent.getScheme()) == false &&
                intent.getScheme().toLowerCase().contains(ProxyConstants.DEEPLINK_PREFIX__IAP_SCHEME) &&
                intent.getData() != null &&
                Utility.isEmpty(intent.getData().getHost()) == false;
    }
    
    /**
     * Falls back to PARAMETER_INVALIDATE when no segment exists for the host, when its query
     * parameters are null or when they cannot be converted to an object.
     */
    private void segmentProcess(final Uri uri) {
        ISegment vSegment = SegmentFactory.newInstance(uri.getHost());
        if (vSegment != null) {
            final Map<String, String> params = vSegment.getQueryParameters(uri);
            if (params != null) {
                Object objectData = vSegment.convertQueryToObject(params);
                if ( objectData != null ) {      
                    if(uri.getHost().equalsIgnoreCase(ProxyConstants.DEEPLINK_SEGMENT__PURCHASE)){            
                        // Both branches reply with the original query parameters, so gameCode and
                        // callbackUri come from the incoming link.
                        vSegment.execute(this, objectData, params, new OnSegmentCallback(){
                            @Override
                            public void onSegment(IAPResult aResult, Map<String, String> aResponse) {
                                sendDeepLink(params, aResult, aResponse);                        
                            }
                        });
                    }else{                      
                        vSegment.execute(getApplicationContext(), objectData, params, new OnSegmentCallback(){
                            @Override
                            public void onSegment(IAPResult aResult,Map<String, String> aResponse) {
                                sendDeepLink(params, aResult, aResponse);                        
                            }
                        });           
                    }
                    return;
                }
            }   
        }
        
        sendDeepLink(uri, new IAPResult(IAPResponse.PARAMETER_INVALIDATE));
    }

    /**
     * Parses the query parameters with the base segment, so even a failed link can be answered.
     */
    private void sendDeepLink(Uri aUri, IAPResult aResult)
    {
        BaseSegment segment = new BaseSegment(); 
        Map<String, String> params = segment.getQueryParameters(aUri); 

        sendDeepLink(params,aResult, null);
    }
    
    private void sendDeepLink(Map<String, String> aParam,IAPResult aResult,Map<String, String> aResponse)
    { 
        try{
            String vGameCode = aParam.get(ProxyConstants.DEEPLINK_QSTR__GAME_CD);
            String vCallUri = aParam.get(ProxyConstants.DEEPLINK_QSTR__CB_URI);
            
            if (Utility.isEmpty(vGameCode) == false && Utility.isEmpty(vCallUri) == false)
            {
                Uri.Builder builder = new Uri.Builder();
                builder.scheme(ProxyConstants.DEEPLINK_PREFIX__NM_SCHEME + vGameCode);
                builder = setCallbackUri(builder, vCallUri);
                
                builder.appendQueryParameter(ProxyConstants.DEEPLINK_QSTR__RESULT, Integer.toString(aResult.getResponse()));
                builder.appendQueryParameter(ProxyConstants.DEEPLINK_QSTR__RESULT_MSG, aResult.getMessage());
                
                if ( aResponse != null && aResponse.size() > 0)
                {
                    Set<String> vSet = aResponse.keySet();
                    for (String aKey : vSet)
                    {
                        builder.appendQueryParameter(aKey, aResponse.get(aKey));
                    }
                }

                Uri uri = builder.build();

                IAP.logIAP(TAG, "sendDeepLink : " + uri.toString());
                
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(uri);
                
                startActivity(intent);
            }
            else
            {
                IAP.logIAP(TAG, "sendDeepLink fail : invalid params");
            }
        }
        catch(Exception ex){
           // Any failure while building or launching the reply is printed and swallowed; the
           // finally block still runs.
           ex.printStackTrace();
        }
        finally{
            if (mActivity != null)
            {
                IAP.logIAP(TAG, "finish DeepLinkProxy Activity : " + mActivity.isFinishing());
                mActivity.finish();
            }
        }
    }
    
    /**
     * Splits at the first '/': "shop/done/ok" gives authority "shop" and path "done/ok"; "/done"
     * sets only the path; "shop/" sets only the authority; a value with no slash becomes the whole
     * authority.
     */
    private Uri.Builder setCallbackUri(Uri.Builder aBuilder, String aCallbackUri)
    {
        if (aCallbackUri.contains("/"))
        {
            String vCallHost = aCallbackUri.substring(0, aCallbackUri.indexOf('/'));
            String vCallPath = aCallbackUri.substring(aCallbackUri.indexOf('/')+1, aCallbackUri.length());
            
            if (Utility.isEmpty(vCallHost) == false)
            {
                aBuilder.authority(vCallHost);
            }

            if (Utility.isEmpty(vCallPath) == false)
            {
                aBuilder.path(vCallPath);
            }
        }
        else
        {
            aBuilder.authority(aCallbackUri);
        }

        return aBuilder;
    }
}
