package org.dorvitor.demo.statemachine.pong;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

import org.eclipse.jetty.websocket.WebSocket;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;
import org.json.JSONArray;
import org.json.JSONObject;
import org.dorvitor.layer0.nkf.INKFRequestContext;

/**
 * POJO that holds the physics world of a client registered on the websocket
 *
 */
public class ClientState
{
    private final String mId;
    private final WebSocket.Connection mWebsocket;
    private World mWorld;
    private Body[] mBody;
    private Body mBat;
    private Vec2 mDesiredBatPosition;
    private final float mTimeStep;
    private final NumberFormat mAngleFormat;

    public ClientState(String aId, WebSocket.Connection aWebsocket, long aPeriod)
    {
        mId = aId;
        mWebsocket = aWebsocket;
        // 25 ms period gives a step of 0.025 s.
        mTimeStep = aPeriod / 1000.0f;
        // US locale keeps '.' as the decimal separator; exactly three fraction digits and no
        // grouping, e.g. 1.5708 becomes "1.571" and 1234.5 becomes "1234.500".
        mAngleFormat = NumberFormat.getInstance(Locale.US);
        mAngleFormat.setMaximumFractionDigits(3);
        mAngleFormat.setMinimumFractionDigits(3);
        mAngleFormat.setGroupingUsed(false);
        // The world and bat exist before the object is registered and polled.
        reset();
        
        // 500 pixels is the 10-unit world times SCALE 50 on each axis.
        String msg = "{ \"resize\": { \"width\": 500.0, \"height\": 500.0}}";
        try
        {
            // A failed send is ignored, so construction still succeeds.
            mWebsocket.sendMessage(msg);
        } catch (IOException e)
        {
            //ignore failure to send the size
        }
    }
    
    public String getId()
    {
        return mId;
    }
    
    private static final int WIDTH = 10;
    private static final int HEIGHT = 10;
    /**
     * Pixels per world unit; the 10 by 10 world maps to 500 by 500 pixels.
     */
    private static final float SCALE = 50.0f;
    
    private void reset()
    {
        //Box2D-ish definitions
        Vec2 gravity = new Vec2();
        // Zero gravity, and sleeping disabled so resting bodies keep being simulated.
        boolean doSleep = false;
        mWorld = new World(gravity, doSleep); 
        
        // Define the ground body.  
        final float BT = 10.00f;
        {
          BodyDef groundBodyDef = new BodyDef();  
          // setAsBox takes half-extents, so this box centred at y = -10 with half-height 10 spans
          // y -20..0; its top face is the floor at y = 0.
          groundBodyDef.position.set(0, -BT);  
    
          // Call the component factory method to create a new component in empty space.  
          Body groundBody = mWorld.createBody(groundBodyDef);  
    
          PolygonShape groundShape = new PolygonShape();  
          groundShape.setAsBox(WIDTH, BT);  
    
          groundBody.createFixture(groundShape, 1);  
        }

          {
              // Define the top wall.  
              BodyDef groundBodyDef = new BodyDef();  
              // Centred at (5, 20) with half-height 10, so its lower face is the ceiling at y =
              // 10.
              groundBodyDef.position.set(WIDTH/2, HEIGHT + BT);  

              // Call the component factory method to create a new component in empty space.  
              Body groundBody = mWorld.createBody(groundBodyDef);  

              PolygonShape groundShape = new PolygonShape();  
              groundShape.setAsBox(WIDTH, BT);  

              groundBody.createFixture(groundShape, 1);  

          }

          {
              // Define the left wall.  
              BodyDef groundBodyDef = new BodyDef();  
              // Centred at x = -10 with half-width 10, so its right face is at x = 0.
              groundBodyDef.position.set(-BT, HEIGHT / 2);  

              // Call the component factory method to create a new component in empty space.  
              Body groundBody = mWorld.createBody(groundBodyDef);  

              PolygonShape groundShape = new PolygonShape();  
              groundShape.setAsBox(BT, HEIGHT);  

              groundBody.createFixture(groundShape, 1);  

          }
          
          {
              // Define the right wall.  
              BodyDef groundBodyDef = new BodyDef();  
              // Centred at x = 20 with half-width 10, so its left face is at x = 10; the four
              // walls enclose 0..10 on both axes.
              groundBodyDef.position.set(WIDTH + BT, HEIGHT / 2);  

              // Call the component factory method to create a new component in empty space.  
              Body groundBody = mWorld.createBody(groundBodyDef);  

              PolygonShape groundShape = new PolygonShape();  
              groundShape.setAsBox(BT, HEIGHT);  

              groundBody.createFixture(groundShape, 1);  

          }
          
          // Define the balls.  
          final int N = 40;
          // Array order is the order of the "bodies" list sent to the client.
          mBody = new Body[N];
          PolygonShape ps = new PolygonShape();
          // One shape shared by every ball fixture: a 0.4 by 0.4 unit square, 20 pixels across.
          ps.setAsBox(0.2f, 0.2f);
          for(int i=0;i<N;i++)
          {
              BodyDef ballBodyDef = new BodyDef();  
              ballBodyDef.type = BodyType.DYNAMIC;  
              // Each ball starts anywhere in 0..10 on both axes, so a reset gives a new layout.
              ballBodyDef.position.set((float)(WIDTH * Math.random()), (float)(HEIGHT * Math.random()));  
              // Every ball starts at the same angle of 2π/10 radians (36 degrees).
              ballBodyDef.angle = (float)(2 * Math.PI / 10);
              Body b = mWorld.createBody(ballBodyDef);  
              

              //Define another box shape for our ball  
              FixtureDef ballShapeDef = new FixtureDef();  
              ballShapeDef.shape = ps;  
              // With no gravity, restitution close to 1 keeps the balls moving for a long time.
              ballShapeDef.restitution = 0.95f;  //bounciness
              ballShapeDef.density = 1.0f;  
              ballShapeDef.friction = 0.1f;  
              b.createFixture(ballShapeDef) ;
              mBody[i] = b;
          }


        // Define the bat body.  
        mDesiredBatPosition = new Vec2(5f,0);
          
              BodyDef batBodyDef = new BodyDef();  
              batBodyDef.type = BodyType.DYNAMIC;  
              // Damping stops the force-driven bat from overshooting and oscillating around its
              // target.
              batBodyDef.linearDamping = 5.0f;  
              batBodyDef.angularDamping = 2.0f;
              batBodyDef.position.set(mDesiredBatPosition);  
              Body bat = mWorld.createBody(batBodyDef);  
    
              PolygonShape batShape = new PolygonShape();  
              // Half-extents 0.2 by 0.4 make the bat 0.4 by 0.8 units, 20 by 40 pixels.
              batShape.setAsBox(0.2f, 0.4f);  

              FixtureDef batShapeDef = new FixtureDef();  
              batShapeDef.density = 0.5f;  
              batShapeDef.shape = batShape;  
              batShapeDef.restitution = 0.6f;  //bounciness
              batShapeDef.friction = 0.2f;  
              bat.createFixture(batShapeDef) ;  
              mBat = bat;
              
    }
    
    /**
     * Parse the incoming event: "reset" rebuilds the world, "mouse" sets the desired bat position
     * @param aContext - request context
     * @param aEvent - event and parameters
     */
    public void processEvent(INKFRequestContext aContext, JSONObject aEvent) throws Exception
    {
        String event = aEvent.getString("event");
        
        if (event.equals("reset"))
        {
            // Rebuilds walls, balls and bat; the desired bat position returns to (5, 0).
            reset();
        } else if (event.equals("mouse"))
        {
            // x and y must arrive as JSON integers; any other number type fails the cast.
            float x = (Integer)aEvent.get("x");
            x /= SCALE;
            float y = (Integer)aEvent.get("y");
            // Screen y grows downward, so it is flipped; e.g. pixel (250, 100) becomes world (5,
            // 8).
            y = HEIGHT - y/SCALE;
            mDesiredBatPosition = new Vec2(x,y);
        }
        
    }
    
    /**
     * Step the simulation and send the positions to the client
     */
    public void poll(INKFRequestContext aContext) throws Exception
    {
        
        //now apply a movement to the bat
        Vec2 bp = mBat.getPosition();
        // Force grows with distance to the target at a gain of 8, e.g. bat at (5, 0) and target
        // (5, 8) gives a force of (0, 64).
        float vx = 8*(mDesiredBatPosition.x - bp.x);
        float vy = 8*(mDesiredBatPosition.y - bp.y);
        // Applied at the body origin, which is the centre of this centred box, so the push adds no
        // torque.
        mBat.applyForce(new Vec2(vx,vy), new Vec2(bp.x,bp.y));
        
        // Run the simulation for a single frame.  Here we adopt a fixed  
        // timestep and a standard number of solver iterations.  

        int velocityIterations = 8;  
        int positionIterations = 4;  
        // One fixed step per poll keeps simulated time in step with the polling period.
        mWorld.step(mTimeStep, velocityIterations, positionIterations);  
        
        // Send the position and rotation angle (in radians) of every body  
        JSONObject json = new JSONObject();
        JSONArray bodyList = new JSONArray();
        json.put("bodies", bodyList);
        for (int i=0;i<mBody.length;i++)
        {
            Vec2 position = mBody[i].getPosition();
            float angle = mBody[i].getAngle();
            JSONObject body = new JSONObject();
            body.put("x", (int)(SCALE * position.x));
            // World to pixels with y flipped back, e.g. (5, 8) becomes (250, 100); the int cast
            // truncates toward zero.
            body.put("y", (int)(SCALE * (HEIGHT - position.y)));
            // The angle is negated because flipping y reverses the direction of rotation on
            // screen.
            body.put("a", mAngleFormat.format(-angle));
            bodyList.put(i, body);
        }
        
        JSONObject bat = new JSONObject();
        bat.put("x", (int)(SCALE * mBat.getPosition().x));
        bat.put("y", (int)(SCALE * (HEIGHT - mBat.getPosition().y)));
        bat.put("a", mAngleFormat.format(-mBat.getAngle()));
        json.put("bat", bat);
        
        String msg = json.toString();
        // A send failure propagates to the polling loop, which stops and drops this client.
        mWebsocket.sendMessage(msg);
        
    }

    /**
     * Nothing to release for this client
     */
    public void stop()
    {
    }
}
