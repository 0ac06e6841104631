/*
 * Holds one shared object that creates and refreshes a Twilio client Device for receiving calls,
 * fetching capability tokens from the app server over HTTP with cookies from a persistent store so
 * the server login session is reused. createDevice or createDeviceWithCapToken builds the device,
 * and setIntent wires it so an incoming call launches the Incoming activity.
 * updateDeviceWithCapToken and getNewCapabilityToken fetch a fresh token and push it into an
 * existing device. appContext must be set before any method that builds an intent or a cookie
 * store. The object is also its own DeviceListener and reports presence to the server when the
 * device starts listening.
 */
package com.privifen.yipp.custom;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.privifen.yipp.Incoming;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.SyncHttpClient;
import com.twilio.client.Device;
import com.twilio.client.DeviceListener;
import com.twilio.client.PresenceEvent;
import com.twilio.client.Twilio;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class IncomingSingleton implements DeviceListener {
	/**
	 * Created on the first getInstance call and then returned by every later call.
	 */
	private static IncomingSingleton instance = null;
	
	/**
	 * Null until createDevice or a successful createDeviceWithCapToken fetch sets it, or
	 * updateDeviceWithCapToken adopts a listed device.
	 */
	public Device incomingDevice;
	/**
	 * Last token obtained; each fetch clears it to empty first, and it stays empty when the fetch
	 * fails or returns an empty body.
	 */
	String capabilityToken;
	/**
	 * getInstance does not set this, so the caller must assign it before createDevice or any token
	 * method.
	 */
	public Context appContext;
	
	protected IncomingSingleton() {
		// Exists only to defeat instantiation.
	}
	
	public static IncomingSingleton getInstance() {
		if(instance == null)
			instance = new IncomingSingleton();
		return instance;
	}
	
	public void createDevice(String capToken){
		capabilityToken = capToken;
		// Passing this as the listener routes the device's callbacks, such as onStartListening, to
		// this object.
		incomingDevice = Twilio.createDevice(capToken, this);
		setIntent();
	}
	
	public void setIntent(){
		Intent intent = new Intent(appContext, Incoming.class);
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so repeated setIntent
		// calls update it in place rather than adding new ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Needs incomingDevice to be non-null, which holds because every caller sets the device
		// first.
		incomingDevice.setIncomingIntent(pendingIntent);
	}
	
	/* Device Listener methods */
	@Override
	public void onStartListening(Device device) {
		// Presence is reported with a blocking SyncHttpClient, and both callbacks ignore the
		// result.
		String url = "https://voiceapp.example/home/reportPresence/";
		SyncHttpClient client = new SyncHttpClient();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(appContext);
		client.setCookieStore(myCookieStore);
		client.get(url, new AsyncHttpResponseHandler() {
		
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable e) {
		}
		
		});
	}

	@Override
	public void onStopListening(Device device) {
	}

	@Override
	public void onStopListening(Device device, int arg1, String arg2) {
		
	}

	@Override
	public boolean receivePresenceEvents(Device device) {

		// Returning false declines presence events.
		return false;
	}

	@Override
	public void onPresenceChanged(Device device, PresenceEvent pe) {
		

	}
	
	public void getNewCapabilityToken() {
		
		// Cleared before the request so that every failure path leaves it empty rather than
		// holding the old token.
		capabilityToken = "";
		//disconnect all
		incomingDevice.disconnectAll();
		try {
			String url = "https://voiceapp.example/home/incomingToken/";
			SyncHttpClient client = new SyncHttpClient();
			PersistentCookieStore myCookieStore = new PersistentCookieStore(appContext);
			client.setCookieStore(myCookieStore);
			// With SyncHttpClient the callbacks run before get returns, so capabilityToken already
			// holds the outcome when this method ends. On success the existing device is updated
			// in place, not recreated.
			client.get(url, new AsyncHttpResponseHandler() {
			
						@Override
						public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {
							String response = "";
							
							try {
								response = new String(responseBody, "UTF-8");
								
								if (response != null && !response.isEmpty()) {
									capabilityToken = response;
									incomingDevice.updateCapabilityToken(capabilityToken);
								} else {
									capabilityToken = "";
								}
							} catch (UnsupportedEncodingException e) {
								capabilityToken = "";
							}

						}
			
						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
							capabilityToken = "";
						}
			});
		} catch (Exception e) {
			//error
			capabilityToken = "";
		}
	}
	
	/**
	 * EXPIRATION is compared with the current time in seconds since the epoch. Example: expTime
	 * 1000 and current 940 give timeLeft 60, so it is valid. A missing entry makes the unboxing
	 * cast throw, and the catch leaves the result false.
	 */
	private boolean isCapabilityTokenValid(Device device) {
		boolean capTokFlag = false;
		
		if (device != null && device.getCapabilities() != null && !device.getCapabilities().isEmpty()) {
			try {
				long expTime = (Long) device.getCapabilities().get(Device.Capability.EXPIRATION);
				if (expTime > 0) {
					long current = System.currentTimeMillis() / 1000L;
					long timeLeft = expTime - current;
					if (timeLeft > 0)
						capTokFlag = true;
				}
			} catch (Exception e) {
				//already false
			}
		}
		return capTokFlag;
	}

	/**
	 * The request is asynchronous, so this returns at once and incomingDevice changes only later,
	 * inside onSuccess.
	 */
	public void createDeviceWithCapToken() {
		
		capabilityToken = "";
		try {
			String url = "https://voiceapp.example/home/incomingToken/";
			AsyncHttpClient client = new AsyncHttpClient();
			PersistentCookieStore myCookieStore = new PersistentCookieStore(appContext);
			client.setCookieStore(myCookieStore);
			client.get(url, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String response = "";
				
				try {
					response = new String(responseBody, "UTF-8");
					
					if (response != null && !response.isEmpty()) {
						capabilityToken = response;
						// instance is used instead of this because inside the anonymous handler
						// this means the handler.
						incomingDevice = Twilio.createDevice(capabilityToken, instance);
						setIntent();
					} else {
						capabilityToken = "";
					}
				} catch (UnsupportedEncodingException e) {
					capabilityToken = "";
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable e) {
				capabilityToken = "";
			}

			});
		} catch (Exception e) {
			//error
			capabilityToken = "";
		}
	}
	
	/**
	 * Adopts the first device the SDK lists and drops its calls. Nothing happens when no device is
	 * listed.
	 */
	public void updateDeviceWithCapToken() {
			
		List<Device> devices = Twilio.listDevices();
		
		if (devices != null && !devices.isEmpty()) {
			Device device = devices.get(0);
			incomingDevice = device;
			incomingDevice.disconnectAll();
		
			capabilityToken = "";
			try {
				String url = "https://voiceapp.example/home/incomingToken/";
				AsyncHttpClient client = new AsyncHttpClient();
				PersistentCookieStore myCookieStore = new PersistentCookieStore(appContext);
				client.setCookieStore(myCookieStore);
				client.get(url, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String response = "";
					
					try {
						response = new String(responseBody, "UTF-8");
						
						if (response != null && !response.isEmpty()) {
							capabilityToken = response;
							// setIntent re-attaches the incoming-call PendingIntent before the new
							// token is applied.
							setIntent();
							incomingDevice.updateCapabilityToken(capabilityToken);
						} else {
							capabilityToken = "";
						}
					} catch (UnsupportedEncodingException e) {
						capabilityToken = "";
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable e) {
					capabilityToken = "";
				}
				});
			} catch (Exception e) {
				//error
				capabilityToken = "";
			}
		}
	}
	
	/**
	 * Checks only the first listed device and gives false when the SDK lists none.
	 */
	public boolean isCapTokenValidForDevice() {
		
		boolean capFlag = false;
		List<Device> devices = Twilio.listDevices();
		if (devices != null && !devices.isEmpty()) {
			Device device = devices.get(0);
			capFlag = isCapabilityTokenValid(device);
		}
		
		return capFlag;
	}
	
	/**
	 * Prefers the first listed device and falls back to incomingDevice only when the list is null
	 * or empty.
	 */
	public void endCall() {
		List<Device> devices = Twilio.listDevices();
		if (devices != null && !devices.isEmpty()) {
			Device device = devices.get(0);
			device.disconnectAll();
		} else {
			if (incomingDevice != null)
				incomingDevice.disconnectAll();
		}
	}
}
