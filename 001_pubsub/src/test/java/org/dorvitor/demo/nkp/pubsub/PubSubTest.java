/*
 * Tests the pub-sub demo end to end by typing console lines against a kernel started fresh for
 * each test and checking the printed results. Subscribe lines end in & so they run without waiting
 * and stay held, and their output goes to mHeld. Other lines print to throwaway buffers. Published
 * messages arrive asynchronously, so checks on a spoke's message list poll through await until the
 * expected text appears. The tests cover session creation, delivery to every subscriber, reading
 * from an index, per-spoke unsubscribe and unknown session ids.
 */
package org.dorvitor.demo.nkp.pubsub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.dorvitor.container.Console;
import org.dorvitor.container.Kernel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PubSubTest
	{
	private Kernel mKernel;
	private Console mConsole;
	/** Where the held subscribe requests print. */
	private ByteArrayOutputStream mHeld = new ByteArrayOutputStream();
	
	@BeforeEach
	void start() throws Exception
		{
		mKernel = Main.start();
		// The console is created once per test and counts lines across all run calls. run strips
		// the "[n] " prefix, but the held subscribe's output in mHeld keeps it, e.g. "[1] done"
		// when the subscribe was the first line.
		mConsole = new Console(mKernel);
		}
	
	@AfterEach
	void stop() throws Exception
		{
		mKernel.stop();
		}
	
	/** Runs one console line and gives its result, without the "[n] ". */
	private String run(String aLine, ByteArrayOutputStream aOut) throws Exception
		{
		// start marks where this line's output begins, so a reused buffer such as mHeld gives only
		// the new text. The regex drops one leading "[n] " and trim drops the newline, e.g. "[3]
		// true\n" becomes "true". A line ending in & usually gives "" here, as its output comes
		// later.
		int start = aOut.size();
		mConsole.run(new ByteArrayInputStream(aLine.getBytes("UTF-8")), new PrintStream(aOut, true));
		return aOut.toString("UTF-8").substring(start).replaceFirst("^\\[\\d+\\] ", "").trim();
		}
	
	private String run(String aLine) throws Exception
		{
		return run(aLine, new ByteArrayOutputStream());
		}
	
	/** Runs aLine until its result is aExpected, as published messages arrive asynchronously. */
	private void await(String aLine, String aExpected) throws Exception
		{
		String result = null;
		// Up to 100 tries: the first runs at once and the later ones 50 ms apart, about 5 s in
		// all. After that, assertEquals reports the last result, with the line as the message.
		for (int i = 0; i < 100 && !aExpected.equals(result); i++)
			{
			Thread.sleep(i == 0 ? 0 : 50);
			result = run(aLine);
			}
		assertEquals(aExpected, result, aLine);
		}
	
	private void subscribe(String aSpoke, String aName) throws Exception
		{
		// The trailing & issues the subscribe without waiting, since it is held until unsubscribe.
		// The EXISTS poll then waits until the session has been stored on the spoke.
		run(aSpoke + " SOURCE active:pshSubscribe+name@data:text/plain," + aName + " &", mHeld);
		await(aSpoke + " EXISTS pubsub:session", "true");
		}
	
	private void publish(String aSpoke, String aMessage) throws Exception
		{
		// The id argument is the spoke's own pubsub:session resource, so publish names the session
		// that subscribe stored there.
		run(aSpoke + " SOURCE active:pshPublish+id@pubsub:session+message@data:text/plain," + aMessage);
		}
	
	@Test
	void subscribeGivesTheSpokeASessionAndIsHeldUntilUnsubscribe() throws Exception
		{
		subscribe("spoke1", "alice");
		// A session id is "1-" followed by lowercase hex, and it exists only on the spoke that
		// subscribed.
		assertTrue(run("spoke1 SOURCE pubsub:session").matches("1-[0-9a-f]+"));
		assertEquals("false", run("spoke2 EXISTS pubsub:session"));
		// After the pause, mHeld must still be empty, showing the subscribe has not returned yet.
		Thread.sleep(200);
		assertEquals("", mHeld.toString("UTF-8"));
		run("spoke1 SOURCE active:pshUnsubscribe+id@pubsub:session");
		// Waits up to about 5 s for the released subscribe to print.
		for (int i = 0; i < 100 && mHeld.size() == 0; i++)
			{
			Thread.sleep(50);
			}
		assertEquals("[1] done", mHeld.toString("UTF-8").trim());
		}
	
	@Test
	void publishReachesEverySubscribedSpoke() throws Exception
		{
		subscribe("spoke1", "alice");
		subscribe("spoke2", "bob");
		publish("spoke1", "hi");
		// spoke1's publish reaches both spokes, and each shows the publisher's subscribe name,
		// alice, as the prefix.
		await("spoke1 SOURCE pubsub:messages+idx@0", "{ \"data\" : [ [ 0, \"alice: hi\" ], ] }");
		await("spoke2 SOURCE pubsub:messages+idx@0", "{ \"data\" : [ [ 0, \"alice: hi\" ], ] }");
		}
	
	@Test
	void readingFromAnIndexGivesOnlyNewerMessages() throws Exception
		{
		subscribe("spoke1", "alice");
		publish("spoke1", "\"hi\"");
		// Quotes inside the message come back escaped in the listing.
		await("spoke1 SOURCE pubsub:messages+idx@0", "{ \"data\" : [ [ 0, \"alice: \\\"hi\\\"\" ], ] }");
		publish("spoke1", "yo");
		await("spoke1 SOURCE pubsub:messages+idx@1", "{ \"data\" : [ [ 1, \"alice: yo\" ], ] }");
		// Index 0 lists every entry from 0 on, and an index past the end gives an empty list.
		assertEquals("{ \"data\" : [ [ 0, \"alice: \\\"hi\\\"\" ], [ 1, \"alice: yo\" ], ] }", run("spoke1 SOURCE pubsub:messages+idx@0"));
		assertEquals("{ \"data\" : [ ] }", run("spoke1 SOURCE pubsub:messages+idx@5"));
		}
	
	@Test
	void unsubscribeEndsOnlyThatSpokesSession() throws Exception
		{
		subscribe("spoke1", "alice");
		subscribe("spoke2", "bob");
		run("spoke2 SOURCE active:pshUnsubscribe+id@pubsub:session");
		assertEquals("false", run("spoke2 EXISTS pubsub:session"));
		// Once its session is gone, both publish and a second unsubscribe on spoke2 fail with the
		// same message.
		assertEquals("error: Session does not exist", run("spoke2 SOURCE active:pshPublish+id@pubsub:session+message@data:text/plain,x"));
		assertEquals("error: Session does not exist", run("spoke2 SOURCE active:pshUnsubscribe+id@pubsub:session"));
		publish("spoke1", "again");
		await("spoke1 SOURCE pubsub:messages+idx@0", "{ \"data\" : [ [ 0, \"alice: again\" ], ] }");
		assertEquals("{ \"data\" : [ ] }", run("spoke2 SOURCE pubsub:messages+idx@0"));
		}
	
	@Test
	void aSessionIdThatNoSubscriberHoldsIsRefused() throws Exception
		{
		subscribe("spoke1", "alice");
		// An id in the session form that no subscriber holds gives a different error from a
		// missing session.
		assertEquals("error: Unkown session", run("spoke1 SOURCE active:pshPublish+id@data:text/plain,9-abc+message@data:text/plain,x"));
		}
	}
