/*
 * Builds a hub space whose HubEndpoint instance serves subscribe, publish and unsubscribe, plus
 * two spoke spaces that each import the hub, then starts all three in one kernel. Each spoke gets
 * its own endpoints for its session, its message list and message delivery. start is used by main
 * and by the tests; main runs the console on standard input and stops the kernel once input ends.
 */
package org.dorvitor.demo.nkp.pubsub;

import org.dorvitor.container.Console;
import org.dorvitor.container.Kernel;
import org.dorvitor.demo.nkp.pubsub.hub.HubEndpoint;
import org.dorvitor.demo.nkp.pubsub.spoke.SpokeEndpoint;
import org.dorvitor.demo.nkp.pubsub.spoke.SpokeMessageEndpoint;
import org.dorvitor.demo.nkp.pubsub.spoke.SpokeReceiverEndpoint;
import org.dorvitor.module.standard.StandardSpace;

/**
 * Starts the hub and two spokes that import it, then runs the console on standard input.
 */
public class Main
	{
	public static Kernel start() throws Exception
		{
		StandardSpace hub = new StandardSpace("hub", null);
		HubEndpoint endpoint = new HubEndpoint();
		hub.register("active:pshSubscribe", endpoint);
		hub.register("active:pshPublish", endpoint);
		hub.register("active:pshUnsubscribe", endpoint);
		Kernel kernel = new Kernel(hub, spoke("spoke1", hub), spoke("spoke2", hub));
		kernel.start();
		return kernel;
		}
	
	private static StandardSpace spoke(String aName, StandardSpace aHub)
		{
		StandardSpace spoke = new StandardSpace(aName, null);
		spoke.register("pubsub:session", new SpokeEndpoint());
		spoke.register("pubsub:messages", new SpokeReceiverEndpoint());
		spoke.register("active:psMessage", new SpokeMessageEndpoint());
		// Spokes register no active:psh* endpoints themselves, so the hub requests that the tests
		// issue on a spoke reach the hub through this import.
		spoke.addImport(aHub);
		return spoke;
		}
	
	public static void main(String[] aArgs) throws Exception
		{
		Kernel kernel = start();
		new Console(kernel).run(System.in, System.out);
		kernel.stop();
		}
	}
