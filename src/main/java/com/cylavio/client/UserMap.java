/*
 * Caches user names by id: add and addRange register ids with a null name without touching names
 * already known, and syncWithServer asks the server for every id still null, then writes the
 * returned names in. getUsername returns null for ids not yet resolved. All reads and writes of
 * the map happen under its lock.
 */
package com.cylavio.client;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザー名を表示する時に、user_idからユーザー名を調べたいんですが、
 * なるべく効率よくしたい
 * 動的にユーザー名の配列をつくって持つ。のがよさそう。
 */
public class UserMap {
	HashMap<Long,String> idmap =new HashMap<Long, String>();
	
	public void addRange(long ids[]){
		synchronized(idmap){
			for(long id:ids){
				if (idmap.get(id)==null){
					idmap.put(id,null);
				}
			}
		}
		
	}
	
	public void add(long id){
		synchronized(idmap){
			if (idmap.get(id)==null){
				idmap.put(id,null);
			}
		}
		
	}
	
	public String getUsername(long id){
		synchronized(idmap){
			return idmap.get(id);
		}
	}
	


	public void syncWithServer(){
		JSONArray ja = new JSONArray();
		synchronized(idmap){
			Iterator<Map.Entry<Long, String>> iter = idmap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Long, String> e = iter.next();
				if (e.getValue() == null) {
					// Only unnamed ids are requested, e.g. ids=[3,8] when those two lack names.
					ja.put(e.getKey());
				}
			}
		}
		String sUrl=String.format("controller=login&action=get_usernames&ids=%s&_sessionid=%s", ja.toString(),User.current.sessionId);
		HTTP.request(
				sUrl,
				new HTTP.OnConnectedListener(){
					WeakReference<UserMap> userMap;
					HTTP.OnConnectedListener setUserMap(UserMap um){
						userMap = new WeakReference<UserMap>(um);
						return this;
					}
					public void processStream(InputStream in) {
						// Held weakly, so a discarded map is not filled; the reply is a JSON array
						// of objects with user_id and username.
						if (userMap.get() != null) {
							String resp;
							try {
								resp = HTTP.getInputContent(in);
								JSONArray ja = new JSONArray(resp);
								synchronized(idmap){
									for (int i = 0; i < ja.length(); i++) {
										JSONObject jo = ja.getJSONObject(i);
										userMap.get().idmap.put(jo.getLong("user_id"), jo.getString("username"));
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}

				}.setUserMap(this));
	}
	
	
}
