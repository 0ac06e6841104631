/*
 * Login screen that signs the user in with Facebook and registers them with the app server. On
 * creation, a non-zero user id in SharedPreferences means the user is already registered, and the
 * fragment goes straight to Home. Otherwise the UiLifecycleHelper, which receives every lifecycle
 * call, reports session changes to onSessionStateChange. Once a session opens, registerUser posts
 * the access token to the server, stores the returned ids and tokens, and opens Home. The
 * inRequest flag keeps a second registration from starting while one is pending.
 */
package com.privifen.yipp.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.privifen.yipp.Home;
import com.privifen.yipp.Login;
import com.privifen.yipp.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
	
	private UiLifecycleHelper uiHelper;
	Button whyFacebook;
	LoginButton authButton;
	TextView waiting;
	String name;
	String fbId;
	String gender;
	String userName;
	String accessToken = "";
	/**
	 * Static, so the value written by the userExists handler is shared by all instances.
	 */
	static int userId = 0;
	/**
	 * Set by registerUser's success handler after the ids are stored.
	 */
	static int registeredUserId = 0;
	String FILENAME = "AndroidSSO_data";
	/**
	 * 1 while a registration POST is pending, 0 otherwise. onResume and the session callback can
	 * both report the same opened session, so this keeps registerUser from running twice.
	 */
	int inRequest = 0;
	LoginFragment fragment;
	private SharedPreferences localStore;
	
	/**
	 * Given to UiLifecycleHelper in onCreate, which invokes it on each Facebook session change.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, 
	            Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	@Override
	public View onCreateView(
	        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read permissions requested when the user taps the Facebook login button.
		List<String> permissions = new ArrayList<String>();
		permissions.add("public_profile");
		permissions.add("user_friends");
	    View view = inflater.inflate(R.layout.fragment_login, container, false);
	    
	    waiting = (TextView) view.findViewById(R.id.waiting);
	    
	    authButton = (LoginButton) view.findViewById(R.id.authButton);
	    // Lets the login button deliver its activity result to this fragment, whose
	    // onActivityResult forwards it to uiHelper.
	    authButton.setFragment(this);
	    authButton.setReadPermissions(permissions);
	    
	    whyFacebook = (Button) view.findViewById(R.id.why_facebook);
	    whyFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://voiceapp.example/login/whyFacebook";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
	    });
	    
	    return view;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // A stored id means registration already happened, so Home starts and the host activity
	    // finishes, taking the login screen off the back stack.
	    int currentUserId = getStoredUserId();
	    fragment = this;
	    if (currentUserId != 0) {
	    	//user already logged in
		    Intent intent = new Intent(getActivity(), Home.class);
    	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    	    startActivity(intent);
    	    getActivity().finish();
	    }
	    // Built even when leaving for Home, because onResume, onPause, onDestroy and
	    // onSaveInstanceState call uiHelper without a null check.
	    uiHelper = new UiLifecycleHelper(getActivity(), callback);
	    uiHelper.onCreate(savedInstanceState);
	}
	/**
	 * For an opened session, a stored id skips registration and moves on to Home; closed sessions
	 * do nothing.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    if (state.isOpened()) {
	    	if (inRequest == 0) {
		    	int currentUserId = getStoredUserId();
		    	if (currentUserId == 0) {
			    	accessToken = session.getAccessToken();
					registerUser(accessToken);
		    	} else {
		    		//Already logged in
		    	    Intent intent = new Intent(getActivity(), Home.class);
		    	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		    	    startActivity(intent);
		    	    getActivity().finish();
		    	}
	    	}
	    } else if (state.isClosed()) {
	    }
	}
	@Override
	public void onResume() {
	    super.onResume();
	    // The session may have changed while the fragment was paused, for example on return from
	    // the Facebook login screen, so opened or closed sessions are handled again here.
	    Session session = Session.getActiveSession();
	    if (session != null &&
	           (session.isOpened() || session.isClosed()) ) {
	        onSessionStateChange(session, session.getState(), null);
	    }
	    uiHelper.onResume();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * The request is asynchronous, so the value returned is whatever an earlier response left in
	 * LoginFragment.userId, or 0 if none has arrived yet.
	 */
	public int userExists(int userId) {
		AsyncHttpClient client = new AsyncHttpClient();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(getActivity());
		client.setCookieStore(myCookieStore);
		
		client.get("https://voiceapp.example/login/user_exists?user_id=" + Integer.toString(userId), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// If decoding fails, "NS" stays, JSON parsing fails, and the catch block runs.
				String response = "NS";
				try {
					response = new String(responseBody, "UTF-8");
					
				} catch (UnsupportedEncodingException e) {
				}
				try{
					JSONObject parsedResponse = new JSONObject(response);
					LoginFragment.userId = parsedResponse.getInt("user_id");
				}  catch (JSONException e) {
		            e.printStackTrace();
		            // A plain "NOT LOGGED IN" body means the server session is gone, so the user
		            // is sent to Login and this activity closes.
		            if (response.equals("NOT LOGGED IN") ) {
				    	Intent goToLogin = new Intent(getActivity() ,Login.class);
		            	startActivity(goToLogin);
		            	Toast login = Toast.makeText(getActivity(),
		            			"Session Expired. Please Login Again.", Toast.LENGTH_LONG);
		            	login.show();
		            	getActivity().finish();
		            }
			    }
				
			}
			@Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
				// No body arrives when the request timed out or the network failed.
				if (responseBody != null) {
					try {
						new String(responseBody, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
					}
				}
            }
		});
		
		return LoginFragment.userId;
	}
	
	public int getStoredUserId() {
		int uId = 0;
		// The store name and keys must match those written in registerUser.
		localStore = getActivity().getSharedPreferences("com.privifen.yipp.user", Context.MODE_PRIVATE);
		uId = localStore.getInt("userId", 0);
		return uId;
	}
	
	/**
	 * The POST is asynchronous, so the returned registeredUserId is the value before this request
	 * completes. The login button stays hidden and the waiting text shown until a callback
	 * restores or leaves the screen.
	 */
	public int registerUser(String accessToken) {
		inRequest = 1;
		AsyncHttpClient client = new AsyncHttpClient();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(getActivity());
		client.setCookieStore(myCookieStore);
		// 20-second timeout; on expiry onFailure runs with no body.
		client.setTimeout(20000);
		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		authButton.setVisibility(View.GONE);
		waiting.setVisibility(View.VISIBLE);
		
		client.post("https://voiceapp.example/login/validate", params, new AsyncHttpResponseHandler(){
			
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "NS";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                int userId = 0;
                try {
                	JSONObject parsedResponse = new JSONObject(response);
                	// When status is not "OK", the server did not register the user: it fails as
                	// onFailure does, and nothing is stored.
                	if (parsedResponse.getString("status").equals("OK")) {
                		// The server returns the new user id in "extra".
                		userId = parsedResponse.getInt("extra");
                		fbId = parsedResponse.getString("fb_id");
                	} else {
                		onFailure(statusCode, headers, responseBody, null);
                		return;
                	}
            		Context context = getActivity();
            		// commit writes synchronously, so the id is stored before Home starts and a
            		// later onCreate skips login. The capability token starts empty and
            		// availability starts at 0.
            		localStore = context.getSharedPreferences("com.privifen.yipp.user", Context.MODE_PRIVATE);
    				SharedPreferences.Editor editor = localStore.edit();
    				editor.putInt("userId", userId);
    				editor.putString("fbId", fbId);
    				editor.putString("accessToken", LoginFragment.this.accessToken);
    				editor.putString("capabilityToken", "");
    				editor.putInt("callAvailability", 0);
    				editor.commit();
		    		registeredUserId = userId;
		    		
				    // Makes sure a "Yipp" directory exists on external storage; the result of
				    // mkdirs is not checked.
				    File extStore = Environment.getExternalStorageDirectory();
				    File myFile = new File(extStore.getAbsolutePath() + "/Yipp");
				    boolean exists = myFile.exists();
				    if (!exists) {
				    	myFile.mkdirs();
				    }
				    
				    // Reset before leaving so that no later session change is blocked.
				    inRequest = 0;
				    
				    Intent intent = new Intent(getActivity(), Home.class);
		    	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				    startActivity(intent);
				    getActivity().finish(); 
                   
                } catch (JSONException e) {
		            e.printStackTrace();
		            onFailure(statusCode, headers, responseBody, e);
		        }
            }
            
            @Override
            public void onFinish() {
        	}
            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
				// No body arrives when the request timed out or the network failed.
				if (responseBody != null) {
					try {
						new String(responseBody, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
					}
				}
				// Also reached from onSuccess when status is not "OK" or the JSON is malformed. It
				// clears inRequest and restores the login button so the user can try again.
				inRequest = 0;
				authButton.setVisibility(View.VISIBLE);
				waiting.setVisibility(View.GONE);
				Toast errorToast = Toast.makeText(getActivity(),
            			"There has been an error logging in, please log out and login again", Toast.LENGTH_LONG);
            	errorToast.show();
            }
        });
		
		return registeredUserId;
	}
}
