/*
 * Persists a list of Purchase records as one JSON array string under the "transactions" key of the
 * "Preference" preferences file. Each operation loads the whole list with loadTransactions, edits
 * it in memory and writes the whole list back with saveTransactions, matching records by
 * transaction id. The lock on DataManager.class covers each single read or write of that string,
 * not a whole load-edit-save sequence. A null Context makes the add, remove and lookup methods
 * return early with nothing changed.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
	public static final String SETTING_FILENAME = "Preference";
	/**
	 * Re-created from the Context on every operation through createPreference, so it refers to the
	 * file of the most recently passed Context.
	 */
	private static SharedPreferences preference;
	
	public static final String TRANSACTIONS = "transactions";
	
	private static void createPreference(Context context) {
		preference = PreferencesManager.create(context, SETTING_FILENAME);
	}
	
	/**
	 * Appends without checking for an existing transaction id, so saving the same purchase twice
	 * stores two entries.
	 */
	public static void saveTransaction(Context context, Purchase purchaseData) {
		if(context == null) return;
		
		createPreference(context);
		List<Purchase> saveTransactioDatas = loadTransactions(context);
		if(saveTransactioDatas == null) {
			saveTransactioDatas = new ArrayList<Purchase>();
		}
		saveTransactioDatas.add(purchaseData);
		saveTransactions(context, saveTransactioDatas); 
	}
	
	/**
	 * For each requested id, removes the first stored entry with that id. It returns a JSON
	 * round-trip copy of the last entry removed, or null if none matched. Example: stored ids [1,
	 * 2, 3] and a request for [2, 3, 9] leave [1] and return a copy of id 3.
	 */
	public static Purchase removeTransactions(Context context, List<Purchase> removeTranactions) {
		if(context == null) return null;
		
		Purchase resPurchase = null;

		createPreference(context);
		List<Purchase> saveTransactioDatas = loadTransactions(context);
		if(saveTransactioDatas == null || saveTransactioDatas.size() == 0) {
			return null;
		}
		
		for(Purchase removePurchase : removeTranactions) {
			
			long removeTid = removePurchase.getTransactionId();
			
			for(Purchase savePurchase : saveTransactioDatas) {
				long saveTid = savePurchase.getTransactionId();
				if(saveTid == removeTid) {
					
					try {
						// If the copy fails to build, the entry is still removed and the previous
						// result is kept.
						resPurchase = new PurchaseImpl(PurchaseImpl.getJSONObject(savePurchase));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Breaking right after the removal keeps the for-each iterator from advancing
					// over the changed list.
					saveTransactioDatas.remove(savePurchase);
					break;
				}
			}
		}
		// The list is written back even when nothing matched, which rewrites the same content.
		saveTransactions(context, saveTransactioDatas);
		return resPurchase;
	}
	
	
	/**
	 * Single-id form of removeTransactions: removes only the first match and returns its copy, or
	 * null when no entry has that id.
	 */
	public static Purchase removeTransaction(Context context, Purchase removeTranaction) {
		if(context == null) return null;
		
		Purchase resPurchase = null;
		createPreference(context);
		List<Purchase> saveTransactioDatas = loadTransactions(context);
		if(saveTransactioDatas == null || saveTransactioDatas.size() == 0) return null;
		
		long removeTid = removeTranaction.getTransactionId();
		
		for(Purchase savePurchase : saveTransactioDatas) {
			long saveTid = savePurchase.getTransactionId();
			if(saveTid == removeTid) {
				
				try {
					resPurchase = new PurchaseImpl(PurchaseImpl.getJSONObject(savePurchase));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				saveTransactioDatas.remove(savePurchase);
				saveTransactions(context, saveTransactioDatas);
				return resPurchase;
			}
		}
		
		saveTransactions(context, saveTransactioDatas);
		
		return resPurchase;
	}
	
	/**
	 * Returns the parsed object itself; because the list is rebuilt from JSON on each load,
	 * changing it does not alter what is stored.
	 */
	public static Purchase findTransaction(Context context, long tid) {
		if(context == null) return null;
		
		createPreference(context);
		List<Purchase> saveTransactioDatas = loadTransactions(context);
		if(saveTransactioDatas == null || saveTransactioDatas.size() == 0) return null;
		
		for(Purchase savePurchase : saveTransactioDatas) {
			long saveTid = savePurchase.getTransactionId();
			if(saveTid == tid) {
				return savePurchase;
			}
		}
		
		return null;
	}
	
	public static boolean haveTransaction(Context context, long tid) {
		if(context == null) return false;
		
		createPreference(context);
		List<Purchase> saveTransactioDatas = loadTransactions(context);
		if(saveTransactioDatas == null || saveTransactioDatas.size() == 0) return false;
		
		for(Purchase removePurchase : saveTransactioDatas) {
			long saveTid = removePurchase.getTransactionId();
			if(saveTid == tid) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A null list writes nothing and an empty one stores "[]". An entry that fails to convert to
	 * JSON is left out of the stored array without notice.
	 */
	public static void saveTransactions(Context context, List<Purchase> transactioDatas) {
		if(context == null) return;
		if(transactioDatas == null) return;
		
		JSONArray jsonArray = new JSONArray();
		for(Purchase data : transactioDatas) {
			try {
				JSONObject jsonObject = PurchaseImpl.getJSONObject(data);
				jsonArray.put(jsonObject);
			} catch(JSONException e) {
				
			}
		}
		
		final String jsonString = jsonArray.toString();
		synchronized (DataManager.class) {
			createPreference(context);
			SharedPreferences.Editor edit = preference.edit();
			edit.putString(TRANSACTIONS, jsonString);
			edit.commit();
		}
	}
	
	/**
	 * Returns null both when nothing has been stored yet (the "" default) and when the stored
	 * string or any element fails to parse, so one bad entry discards the whole list; "[]" gives
	 * an empty list.
	 */
	public static List<Purchase> loadTransactions(Context context) {
		String jsonString = null;
		synchronized (DataManager.class) {
			createPreference(context);
			jsonString = preference.getString(TRANSACTIONS, "");
		}
		if(jsonString.length() == 0) return null;
		
		List<Purchase> transactionDatas = null;
		try {
			transactionDatas = new ArrayList<Purchase>();
			
			JSONArray jsonArray = new JSONArray(jsonString);
			for(int i=0; i<jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Purchase data = new PurchaseImpl(jsonObject);
				if(data != null) {
					transactionDatas.add(data);
				}
			}
		} catch(JSONException e) {
			transactionDatas = null;
		}
		
		return transactionDatas;
	}
}
