/*
 * Logs a user on through the client library, sends one new-order message and waits for an answer,
 * then logs out and prints why the server ended the session. ImixApplication.initialize is given
 * the listener and the settings file before any session is made. The listener's onLogon notifies
 * the session's lock so that start() can return. fromApp hands each application message to the
 * cracker, whose onMessage releases the latch that main waits on. fromAdmin keeps the text of a
 * Logout for the last printout.
 */
package imix.client.example;

import imix.FieldNotFound;
import imix.IncorrectTagValue;
import imix.Message;
import imix.UnsupportedMessageType;
import imix.client.core.ClientStopper;
import imix.client.core.ImixApplication;
import imix.client.core.ImixSession;
import imix.client.core.Listener;
import imix.client.core.MessageCracker;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Logs a user on, sends one message, prints the message that comes back and logs out.
 * <p>Arguments: cfgPath user password [senderCompID targetCompID]</p>
 */
public class ClientExample
{
	public static void main(String[] args) throws Exception
	{
		// Counted down by the first application message that comes back. main waits on it for at
		// most ten seconds and does not check await's result, so it logs out whether an answer
		// came or not.
		final CountDownLatch answered = new CountDownLatch(1);
		// Set from a listener callback and read by main after stop(), so it needs a holder that is
		// visible across threads. It stays null when no Logout arrives, and it is null when a
		// Logout carries no tag 58.
		final AtomicReference<String> logoutReason = new AtomicReference<String>();
		final MessageCracker cracker = new MessageCracker() {
			public void onMessage(Message message)
			{
				System.out.println("message back: " + message);
				answered.countDown();
			}
		};

		ImixApplication.initialize(new Listener() {
			public void onLogon(ImixSession imixSession)
			{
				System.out.println("onLogon: " + imixSession);
				if (imixSession != null)
				{
					// wakes start(), which waits on this lock for the Logon answer
					synchronized (imixSession.getLock())
					{
						imixSession.getLock().notifyAll();
					}
				}
			}

			public void onLogout(ImixSession imixSession)
			{
				System.out.println("onLogout: " + imixSession);
			}

			public void toApp(Message msg, ImixSession imixSession)
			{
				System.out.println("toApp: " + msg);
			}

			public void fromAdmin(Message msg, ImixSession imixSession)
			{
				System.out.println("fromAdmin: " + msg);
				// Header tag 35 is MsgType, and 5 marks a Logout. Its tag 58 (Text) holds the
				// reason code that getLogoutReason later turns into words.
				if ("5".equals(msg.getHeader().get(35)))
				{
					logoutReason.set(msg.get(58));
				}
			}

			public void fromApp(Message msg, ImixSession imixSession)
					throws FieldNotFound, IncorrectTagValue, UnsupportedMessageType
			{
				System.out.println("fromApp of " + imixSession);
				cracker.messageCrack(msg);
			}

			public void onError(ImixSession imixSession, int eventID)
			{
				System.out.println("onError " + eventID + ": " + imixSession);
			}
		}, args[0]);
		Runtime.getRuntime().addShutdownHook(new ClientStopper());

		// Five or more arguments also pick the session by sender and target CompID. With three or
		// four arguments only the user name and the password are used.
		ImixSession session = args.length > 4 ? new ImixSession(args[1], args[2], args[3], args[4])
				: new ImixSession(args[1], args[2]);
		System.out.println("data dictionary loaded: " + (session.getDataDictionary() != null));
		// start() returns after the Logon answer that onLogon signals. When it returns false, the
		// program ends without calling stop().
		if (!session.start())
		{
			System.out.println("not logged on");
			return;
		}

		Message order = new Message();
		order.getHeader().setString(35, "D");
		order.setString(11, "order-1");
		System.out.println("sent: " + session.send(order));
		// The wait result is ignored, so after ten seconds without an answer the program goes on
		// to log out.
		answered.await(10, TimeUnit.SECONDS);

		session.stop();
		// getLogoutReason is handed whatever tag 58 held, null included, when no Logout with text
		// arrived.
		System.out.println("logout reason " + logoutReason.get() + ": "
				+ ImixApplication.getParser().getLogoutReason(logoutReason.get()));
	}
}
