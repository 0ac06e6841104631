/*
 * Tests Login and its LoginFragment. A stored userId skips straight to Home. An open Facebook
 * session is validated with the backend, which stores userId, fbId and accessToken. Three kinds of
 * backend failure each bring back the login button with an error toast. The why link opens a
 * browser. userExists sends an unknown user back to a fresh Login and returns the stored id for a
 * known one.
 */
package com.privifen.yipp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.privifen.yipp.login.LoginFragment;

import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    private String openSession() {
        // Each call opens a session with a fresh random token, so the stored accessToken can be
        // matched to this session alone.
        String token = "token-" + UUID.randomUUID();
        Session.openActiveSessionWithAccessToken(app, AccessToken.createFromExistingAccessToken(token, null, null,
                AccessTokenSource.TEST_USER, Collections.singletonList("public_profile")), null);
        return token;
    }

    private LoginFragment fragment(Login login) {
        // The fragment is looked up by its id in Login's layout.
        return (LoginFragment) login.getSupportFragmentManager().findFragmentById(R.id.loginFragment);
    }

    @Test
    public void storedUserGoesStraightToHome() {
        // A stored userId makes Login finish and start Home at once, without a session.
        prefs().edit().putInt("userId", 3).commit();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertNotNull(opened(Home.class));
        assertTrue(login.isFinishing());
    }

    @Test
    public void openedSessionRegistersWithTheBackendAndOpensHome() throws Exception {
        String token = openSession();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        await(() -> prefs().getInt("userId", 0) != 0);
        int userId = prefs().getInt("userId", 0);
        // The stored fbId is fb followed by the stored userId.
        assertEquals("fb" + userId, prefs().getString("fbId", ""));
        assertEquals(token, prefs().getString("accessToken", ""));
        assertNotNull(opened(Home.class));
    }

    @Test
    public void backendFailureShowsTheErrorAndTheLoginButtonAgain() throws Exception {
        // A token the server turns down; an error answer; a network failure with no answer at all
        // (the HTTP client tries 36 times: six rounds of six).
        for (String failure : new String[] {"rejected", "", "&drop=36"}) {
            if (!failure.equals("rejected")) {
                // This request arms the stub before Login starts. The rejected case needs no
                // arming because the empty token is turned down on its own.
                new Peer().get("/stub/fail?path=/login/validate" + failure);
            }
            // The toast is reset so the await sees this round's toast and not the previous
            // round's.
            ShadowToast.reset();
            ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
            Login login = controller.get();
            if (failure.equals("rejected")) {
                // The empty token goes straight to the fragment's registration without opening a
                // session.
                fragment(login).registerUser("");
            } else {
                openSession();
            }
            View authButton = login.findViewById(R.id.authButton);
            await(() -> authButton.getVisibility() == View.VISIBLE && ShadowToast.getTextOfLatestToast() != null);
            assertEquals("There has been an error logging in, please log out and login again", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, login.findViewById(R.id.waiting).getVisibility());
            assertEquals(0, prefs().getInt("userId", 0));
            assertNull(opened(Home.class));
            // This round's Login is destroyed before the next one is built.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void whyLinkOpensTheBrowser() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.why_facebook).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://voiceapp.example/login/whyFacebook", intent.getDataString());
    }

    @Test
    public void userExistsStoresTheIdOrGoesBackToLoginWhenTheSessionExpired() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // An id the backend does not know, 42, makes Login finish, open a new Login and show the
        // session-expired toast.
        fragment(login).userExists(42);
        await(login::isFinishing);
        assertNotNull(opened(Login.class));
        assertTrue(ShadowToast.showedToast("Session Expired. Please Login Again."));

        Peer me = Peer.signInApp(app);
        // Clearing the preferences removes what signInApp stored, so the id can only come back
        // through userExists.
        prefs().edit().clear().commit();
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        // userExists answers the id stored by the previous answer, so asking again shows the result.
        await(() -> fragment(again).userExists(me.id) == me.id);
    }
}
