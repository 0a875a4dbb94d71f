/*
 * Wraps the app's default SharedPreferences in a lazily created process-wide singleton with typed
 * save and get methods. Each save commits synchronously before returning. Serializable objects are
 * stored as Base64 text of their Java serialization and read back through getObject. The
 * preferences come from the application context of RiscoApplication.getCurrentInstance(), so the
 * application must already exist when getLocalStorage is first called.
 */
package com.fendavel.iriscomodulelib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.fendavel.irisco.RiscoApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.Map;

public class LocalStorage {

	/**
	 * The single instance, created on the first call to getLocalStorage.
	 */
	private static LocalStorage storage = null;
    private Context context = null;
    private SharedPreferences preferences = null;
	
	/**
	 * The preferences are loaded only when forCurrency is false. With true, context and
	 * preferences stay null, so every accessor would throw until a subclass sets them.
	 */
	protected LocalStorage(boolean forCurrency){
		if(!forCurrency){

			context = RiscoApplication.getCurrentInstance().getApplicationContext();
			preferences = PreferenceManager.getDefaultSharedPreferences(context);

		}
	}
	
	/**
	 * synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized LocalStorage getLocalStorage(){
		if(storage == null){
			storage = new LocalStorage();


		}
		
		return storage;
	}
	
	/**
	 * The singleton path always passes false, so its preferences are loaded.
	 */
	private LocalStorage(){
		this(false);
	}
	
	public void save(String id, int val){
		// commit writes to disk on the calling thread and blocks until it is done.
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(id, val);
		edit.commit();
	}
	
	public int getInt(String id, int defaultVal){
		return preferences.getInt(id, defaultVal);
	}
	
	public void save(String id, float val){
		SharedPreferences.Editor edit = preferences.edit();
		edit.putFloat(id, val);
		edit.commit();
	}
	
	public float getFloat(String id, float defaultVal){
		return preferences.getFloat(id, defaultVal);
	}


	
	public void save(String id, String val){
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(id, val);
		edit.commit();
	}
	
	/**
	 * Returns null when the key is absent.
	 */
	public String getString(String id){
		return preferences.getString(id, null);
	}
	
	public String getString(String id, String defaultVal){
		return preferences.getString(id, defaultVal);
	}

	public void save(String id, long val){
		SharedPreferences.Editor edit = preferences.edit();
		edit.putLong(id, val);
		edit.commit();
	}

	public long getLong(String id, long defaultVal){
		return preferences.getLong(id, defaultVal);
	}

	public void save(String id, boolean val){
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(id, val);
		edit.commit();
	}

	public boolean getBoolean(String id, boolean defaultVal){
		return preferences.getBoolean(id, defaultVal);
	}

	/**
	 * Stored as a plain string under id, so getString on the same key returns the Base64 text and
	 * getObject decodes it. Serialization errors propagate as IOException before anything is
	 * written.
	 */
	public void save(String id, Serializable obj) throws IOException {
		SharedPreferences.Editor edit = preferences.edit();
		String val = toString(obj);
		edit.putString(id, val);
		edit.commit();
	}

	/**
	 * The returned object needs a cast by the caller. A value that is not valid Base64 makes
	 * decode throw IllegalArgumentException.
	 */
	public Object getObject(String id, Object defaultVal) throws IOException, ClassNotFoundException {
		String val = preferences.getString(id, null);
		if (val != null) {
			return fromString( val );
		}
		return defaultVal;
	}

	public void remove(@NonNull String key) {
		// Removing an absent key is a no-op.
		preferences.edit().remove(key).commit();
	}

	@NonNull
	public Map<String, ?> getAllKeys() {
		// Returns every stored entry, including the Base64 strings written for serialized objects.
		return preferences.getAll();
	}
	/** Read the object from Base64 string. */
	private Object fromString(String s) throws IOException ,
			ClassNotFoundException {
		// Reverses toString: Base64 text to bytes, then bytes to an object, which needs the
		// object's class on the classpath.
		byte [] data = Base64.getDecoder().decode(s);
		ObjectInputStream ois = new ObjectInputStream(
				new ByteArrayInputStream(  data ) );
		Object o  = ois.readObject();
		ois.close();
		return o;
	}

	/** Write the object to a Base64 string. */
	private String toString(Serializable o) throws IOException {
		// The stream is closed before toByteArray so that all buffered serialization bytes are in
		// the output.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream( baos );
		oos.writeObject( o );
		oos.close();
		return Base64.getEncoder().encodeToString ( baos.toByteArray() );
	}
	
}
