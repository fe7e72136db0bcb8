/*
 * Holds the identifying fields of one store transaction plus a map of extra string pairs, and
 * turns it into a JSON string and back. Each constructor fills in defaults for what the caller
 * leaves out: GooglePlay as store type, the player ID from NmsUtility.getPlayerID(), "zalvovan" as
 * platform code and "NM" as mode flag. toJSONString writes every field under a fixed key and the
 * map as a "payload" entry. getObject reads the same keys back, taking any absent key as an empty
 * string.
 */
package net.zalvovan.m.billing.raven.refer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.NmsUtility;
import net.zalvovan.m.billing.raven.helper.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionData {
	private String storeType = "";		//스토어타입
	private String gameCode = "";		//게임코드
	private String platformId = "";		//계정ID
	private String platformCode = "";	//계정구분값
	private String itemId = "";			//아이템ID
	private String worldId = "";			//월드아이디
	private String modeFlag = "";		//모드구분
	/**
	 * Starts empty in every constructor; getParams hands out this same map, so changes made
	 * through it show up in the next toJSONString.
	 */
	private Map<String, String> params;
	
	public TransactionData(String gameCode) {
		super();
		this.params = new HashMap<String,String>();
		this.storeType = StoreType.GooglePlay.getType();
		this.gameCode = gameCode;
		this.platformId = NmsUtility.getPlayerID();
		this.platformCode = "zalvovan";
		this.modeFlag = "NM";
	}

	public TransactionData(String storeType, String gameCode) {
		super();
		this.params = new HashMap<String,String>();
		this.storeType = storeType;
		this.gameCode = gameCode;
		this.platformId = NmsUtility.getPlayerID();
		this.platformCode = "zalvovan";
		this.modeFlag = "NM";
	}

	public TransactionData(String storeType, String gameCode, String platformId) {
		super();
		this.params = new HashMap<String,String>();
		this.storeType = storeType;
		this.gameCode = gameCode;
		this.platformId = platformId;
		this.platformCode = "zalvovan";
		this.modeFlag = "NM";
	}
	
	public TransactionData(String storeType, String gameCode, String platformId, String platformCode) {
		super();
		this.params = new HashMap<String,String>();
		this.storeType = storeType;
		this.gameCode = gameCode;
		this.platformId = platformId;
		this.platformCode = platformCode;
		this.modeFlag = "NM";
	}
	
	public String getStoreType() {
		return storeType;
	}
	
	public String getGameCode() {
		return gameCode;
	}
	
	public String getPlatformId() {
		return platformId;
	}
	
	public String getPlatformCode() {
		return platformCode;
	}

	public String getItemId() {
		return itemId;
	}

	public String getWorldId() {
		return worldId;
	}
	
	public String getModeFlag() {
		return modeFlag;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setWorldId(String worldId) {
		this.worldId = worldId;
	}

	public void setModeFlag(String modeFlag) {
		this.modeFlag = modeFlag;
	}

	public void addParam(String key, String val) {
		// A repeated key replaces the earlier value.
		params.put(key, val);
	}
	
	public void addParams(Map<String, String> params) {
		this.params.putAll(params);
	}
	
	public String getParam(String key) {
		return params.get(key);
	}
	
	public Map<String, String> getParams() {
		return params;
	}
	
	public String toJSONString() {
		JSONObject obj = new JSONObject();
		try {
			// The store type is written under "StoreCD", and getObject reads that same key, so a
			// rename must change both methods together.
			obj.put("StoreCD", storeType);
			obj.put("gameCode", gameCode);
			obj.put("platformId", platformId);
			obj.put("platformCode", platformCode);
			obj.put("itemId", itemId);
			obj.put("worldId", worldId);
			obj.put("modeFlag", modeFlag);
			//payload 추가
			if(params.size()>0) {
				JSONArray array = new JSONArray();
				for(Map.Entry<String, String> param : params.entrySet()) {
					JSONObject element = new JSONObject();
					// Each entry becomes its own one-key object, for example {a=1, b=2} gives
					// [{"a":"1"},{"b":"2"}], in HashMap iteration order rather than the order the
					// pairs were added.
					element.put(param.getKey(), param.getValue());
					array.put(element);
				}
				if(array.length()>0) {
					// The array is stored as a string value, so the output holds an escaped string
					// here and not a nested array.
					obj.put("payload", array.toString());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Callers get null rather than an exception when building the JSON fails.
			return null;
		}
		return obj.toString();
	}
	
	public static TransactionData getObject(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		//필수
		String storeType = obj.optString("StoreCD");
		String gameCode = obj.optString("gameCode");
		String platformId = obj.optString("platformId");
		String platformCode = obj.optString("platformCode");
		String itemId = obj.optString("itemId");
		String worldId = obj.optString("worldId");
		if(Utility.isEmpty(platformId)) {
			//ID가 없는경우 NMS에 자동로그인된 ID가져오기
			platformId = NmsUtility.getPlayerID();
		}
		TransactionData transactionData = new TransactionData(storeType, gameCode, platformId, platformCode);
		// Set without a check, so a JSON string with no "modeFlag" key yields an empty flag
		// instead of the constructor's "NM".
		transactionData.setModeFlag(obj.optString("modeFlag"));
		//선택
		if(!Utility.isEmpty(itemId)) {
			transactionData.setItemId(itemId);
		}
		if(!Utility.isEmpty(worldId)) {
			transactionData.setWorldId(worldId);
		}
		//payload 추가
		if(obj.has("payload")) {
			// toJSONString writes the payload as a string; getString reads either form.
			JSONArray array = new JSONArray(obj.getString("payload"));
			if(array!=null && array.length()>0) {
				for(int i=0; i<array.length(); i++) {
					JSONObject element = array.optJSONObject(i);
					Iterator<String> iter = element.keys();
					while (iter.hasNext()) {
						String currentKey = iter.next();
						// Keys from all payload elements go into one map, so if two elements share
						// a key, the later one wins.
						transactionData.addParam(currentKey, element.optString(currentKey));
					}
				}
			}
		}
		return transactionData;
	}
}//TransactionData
