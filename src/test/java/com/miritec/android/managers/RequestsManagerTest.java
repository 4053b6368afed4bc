/*
 * Tests RequestsManager sign-in against the in-process server. signin wraps the manager's
 * main-looper Handler so that every message sent to it is copied into a queue, and then waits up
 * to 30 s for the first one. Each test reads that message's what and obj, and then the state left
 * in Model and DBProvider. A member signing in by family pin and member pin gets code 2 and a
 * stored token, a wrong pin gets code 3 and the server's text, and an email sign-in loads the
 * family but stores no token.
 */
package com.miritec.android.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.server.Server;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestsManagerTest {

	@Before
	public void setUp() {
		Server.start();
		DBProvider.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		DBProvider.close();
		// Model is static, so it is reset here; otherwise family-size asserts would count members
		// left over from earlier tests.
		Model.resetInstance();
	}

	/** Signs in through RequestsManager and returns the message its worker handler gets. */
	public static Message signin(String family, String pwd) throws InterruptedException {
		final BlockingQueue<Message> got = new LinkedBlockingQueue<Message>();
		new RequestsManager(new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				// Message.obtain copies the message because the original can be recycled once the
				// send returns. Returning true without queuing means the handler never handles it,
				// and the copy is the only record.
				got.add(Message.obtain(msg));
				return true;
			}
		}).signin(family, pwd);
		// poll returns null when nothing arrives within 30 s, so a caller's msg.what then fails at
		// once instead of blocking.
		return got.poll(30, TimeUnit.SECONDS);
	}

	@Test
	public void signingInWithPinsPutsTheFamilyInModelAndDBProvider() throws Exception {
		Server.Member mom = Server.addAccount("ann@example.com", "secret1", "Ann", "Lee");
		Server.Member kid = Server.addMember(mom.account, "Bob", "Lee");

		Message msg = signin(mom.account.familyPin, kid.pin);

		assertEquals(2, msg.what);
		assertEquals(kid.id, ((FamilyMember) msg.obj).uid);
		assertEquals(kid.id, Model.getCurrentUser().uid);
		assertEquals(2, Model.getFamilyMembersList().size());
		assertEquals("Ann", Model.getFamilyMember(mom.id).firstName);
		assertEquals(kid.id, DBProvider.getCurrentFamilyMember().uid);
		// assertSame demands the very server member object that the stored token maps to, not just
		// one with an equal id.
		assertSame(kid, Server.tokenMember(DBProvider.getActiveUserOAuth().getToken()));
	}

	@Test
	public void aWrongPinGetsTheServersMessage() throws Exception {
		Server.Member mom = Server.addAccount("cy@example.com", "secret1", "Cy", "Dow");

		Message msg = signin(mom.account.familyPin, "0");

		// A wrong member pin gives code 3 with the server's error text as obj, and no token is
		// stored.
		assertEquals(3, msg.what);
		assertEquals("Invalid login or password", msg.obj);
		assertNull(DBProvider.getActiveUserOAuth());
	}

	@Test
	public void theAdminSigningInByEmailIsNotAuthorizedBeforeChoosingAMember() throws Exception {
		Server.Member mom = Server.addAccount("dee@example.com", "secret1", "Dee", "Fox");
		Server.addMember(mom.account, "Eve", "Fox");

		Message msg = signin("dee@example.com", "secret1");

		assertEquals(2, msg.what);
		// An email sign-in still reports code 2, but obj is null because no member has been chosen
		// yet.
		assertNull(msg.obj);
		assertEquals(2, Model.getFamilyMembersList().size());
		assertNull(DBProvider.getActiveUserOAuth());
	}
}
