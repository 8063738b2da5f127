/*
 * Runs one two-player physics game: a JBox2D world with walls, seventeen small square dynamic
 * bodies and two round bats, advanced one step per poll. Clients take two slots; once both are
 * filled, each gets the arena size, player names and wall rectangles. After that every poll pulls
 * each bat toward the point last set by setMouse, steps the world, removes and scores bodies that
 * leave through a side goal, and sends positions and scores to both clients. When a poll finds no
 * active bodies, the state machines of both clients get win and lose events. World units become
 * pixels through SCALE, with y flipped because screen y grows downward.
 */
package org.dorvitor.demo.statemachine.pong2;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jbox2d.collision.shapes.CircleShape;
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

public class GameState2 {

    private final String mId;

    /**
     * Client ids for the two slots; null means the slot is free. Slot 1 drives bat1 on the left
     * half, slot 2 drives bat2 on the right half.
     */
    private String mClient1;
    private String mClient2;

    private World mWorld;
    /**
     * Entries stay in the array after their body is destroyed and are marked inactive, so every
     * loop over it skips inactive ones.
     */
    private Body[] mBody;

    private Body mBat1;
    /**
     * Target point in world units; innerPoll pushes the bat with a force proportional to its
     * distance from this point.
     */
    private Vec2 mDesiredBat1Position;

    private Body mBat2;
    private Vec2 mDesiredBat2Position;

    
    /**
     * Seconds per world step, from a period in milliseconds: 50 ms gives 0.05.
     */
    private final float mTimeStep;
    /**
     * US locale keeps the decimal separator a dot; angles always carry exactly three decimals.
     */
    private final NumberFormat mAngleFormat;
    /**
     * Pads to at least two digits, so 7 is sent as "07".
     */
    private final NumberFormat mScoreFormat;

    /**
     * mScoreInc is the value of the next body to leave: it starts at 1 and grows by one after
     * each, so goals score 1, 2, 3 and so on.
     */
    private int mScore1, mScore2, mScoreInc;

    /**
     * Wall rectangles for the client, each as top-left corner plus size in world units with y
     * pointing up.
     */
    private List<Box> mBounds = new ArrayList<Box>();

    /**
     * The arena is 12 by 8 world units, which is 600 by 400 pixels at SCALE 50.
     */
    private static final int WIDTH=12;
    private static final int HEIGHT=8;
    private static final float SCALE = 50;
    /**
     * Half the side of each square body, and the margin past x = 0 or x = WIDTH at which a body
     * counts as gone.
     */
    private static final float BALL_RADIUS = 0.2f;

    
     /**
      * Builds the world at once through reset, so physics exists before any client joins.
      */
     public GameState2(String aId, long aPeriod) {
        mId = aId;
        mTimeStep = aPeriod/1000.0f;

        mAngleFormat = NumberFormat.getInstance(Locale.US);
        mAngleFormat.setMaximumFractionDigits(3);
        mAngleFormat.setMinimumFractionDigits(3);
        mAngleFormat.setGroupingUsed(false);

        mScoreFormat = NumberFormat.getInstance(Locale.US);
        mScoreFormat.setMinimumIntegerDigits(2);
        mScoreFormat.setMaximumFractionDigits(0);
        mScoreFormat.setGroupingUsed(false);

        reset();
    }

    /**
     * Fills the first free slot; further ids are ignored while both are taken. Each call that
     * leaves both slots set sends the start message to both players.
     */
    public void registerClient(String aClientId) throws Exception {
        if (mClient1 == null) {
            mClient1 = aClientId;
        } else if (mClient2 == null) {
            mClient2 = aClientId;
        }

        if (mClient1 != null && mClient2 != null) {
            // send start game
            JSONArray bounds = new JSONArray();
            for (Box b : mBounds) {
                JSONObject bound = new JSONObject();
                // Box y is the top edge, so scaleY flips it to a screen top; height goes through
                // scaleHeight because a size must not be flipped.
                bound.put("x", scaleX(b.mX));
                bound.put("y", scaleY(b.mY));
                bound.put("w", scaleX(b.mW));
                bound.put("h", scaleHeight(b.mH));
                bounds.put(bound);
            }

            Map<String,Object> m = new HashMap<String, Object>();
            m.put("width", WIDTH*SCALE);
            m.put("height", HEIGHT*SCALE);
            m.put("player1", ClientEventAccessor.getClient(mClient1).getName());
            m.put("player2", ClientEventAccessor.getClient(mClient2).getName());
            m.put("bounds", bounds);

            Utils.sendEventToClient("initiateGame", ClientEventAccessor.getWebSocket(mClient1), m, null);
            Utils.sendEventToClient("initiateGame", ClientEventAccessor.getWebSocket(mClient2), m, null);
        }
    }
    
    /**
     * Frees the matching slot; the world is kept, and poll stops stepping it until both slots are
     * filled again.
     */
    public void deregisterClient(String aClientId) {
        if (aClientId.equals(mClient1)) {
            mClient1 = null;
        } else if (aClientId.equals(mClient2)) {
            mClient2 = null;
        }
    }

    /**
     * Converts pixels to world units with y flipped: (150, 100) becomes (3, 6). x is clamped to
     * the caller's own half at 6; ids in neither slot are ignored.
     */
    public void setMouse(String aClient, float aX, float aY) {
        float x = (aX)/SCALE;
        float y = HEIGHT - (aY)/SCALE;

        if (aClient.equals(mClient1)) {
            // check for limits
            if (x>WIDTH/2) x=WIDTH/2;

            mDesiredBat1Position = new Vec2(x,y);
        } else if (aClient.equals(mClient2)) {
            if (x<WIDTH/2) x=WIDTH/2;

            mDesiredBat2Position = new Vec2(x,y);
        }
    }

    public String getId() {
        return mId;
    }

    private static class Box {
        public float mX, mY, mW, mH;
        public Box(float aX, float aY, float aW, float aH) {
            mX=aX; mY=aY; mW=aW; mH=aH;
        }
    }
    
    /**
     * setAsBox takes half extents, so the wall spans aWidth by aHeight centred on (aX, aY); the
     * recorded Box uses its top-left corner instead.
     */
    private void createStaticBox(float aX, float aY, float aWidth, float aHeight) {
        BodyDef groundBD = new BodyDef();
        groundBD.position.set(aX,aY);
        Body ground = mWorld.createBody(groundBD);
        PolygonShape groundBox = new PolygonShape();
        groundBox.setAsBox(aWidth*0.5f, aHeight*0.5f);
        ground.createFixture(groundBox, 1.0f);
        mBounds.add(new Box(aX-aWidth*0.5f, aY+aHeight*0.5f, aWidth, aHeight));
    }

    /**
     * Replaces the world with a new zero-gravity one and rebuilds walls, bodies and bats; the two
     * scores are left as they are.
     */
    private void reset() {
        //create the world
        Vec2 gravity = new Vec2(0f, 0.0f); //gravity is set to zero since it is not needed
        World world = new World(gravity, false);//create world with no gravity
        mWorld = world;

        mScoreInc=1;

        float boxThickness = 0.25f;
        
        mBounds.clear();
        // Top and bottom walls along y = 0 and y = HEIGHT, spanning the full width.
        createStaticBox(WIDTH/2f, 0, WIDTH, boxThickness);
        createStaticBox(WIDTH/2f, HEIGHT, WIDTH, boxThickness);

        // Each side is two 4-unit segments centred at y = 1.2 and y = 6.8, covering y from -0.8 to
        // 3.2 and from 4.8 to 8.8, which leaves a goal from 3.2 to 4.8.
        createStaticBox(0, HEIGHT/2f-2.8f, boxThickness, 4f);
        createStaticBox(0, HEIGHT/2f+2.8f, boxThickness, 4f);
        createStaticBox(WIDTH, HEIGHT/2f-2.8f, boxThickness, 4f);
        createStaticBox(WIDTH, HEIGHT/2f+2.8f, boxThickness, 4f);
        
        // create the small balls
        
        int numBodies =17;
        // All bodies share one 0.4-unit square shape and start at random points, which may overlap
        // each other or the walls.
        mBody = new Body[numBodies];
        PolygonShape shape = new PolygonShape();
        shape.setAsBox(BALL_RADIUS, BALL_RADIUS);

        for (int i = 0; i < numBodies; i++) {
            BodyDef bd = new BodyDef();
            bd.type = BodyType.DYNAMIC;
            bd.position.set((float) (WIDTH * Math.random()), (float) (HEIGHT * Math.random()));
            bd.angle = 0f;
            Body b = world.createBody(bd);

            FixtureDef fd = new FixtureDef();
            fd.shape = shape;
            // High restitution keeps bodies bouncing with little loss of speed.
            fd.restitution = 0.95f;
            fd.density = 1.0f;
            fd.friction = 0.1f;
            b.createFixture(fd);
            mBody[i] = b;
        }

        // create the bats
        BodyDef bodyDef;
        FixtureDef fixtureDef;
        
        // Each bat's target starts at its own spawn point, so it feels no pull until setMouse
        // moves the target.
        mDesiredBat1Position = new Vec2(WIDTH/4f,HEIGHT/2f);
        bodyDef = new BodyDef();
        bodyDef.type = BodyType.DYNAMIC;
        // Strong linear damping lets the bat settle at its target instead of swinging around it
        // under the pull.
        bodyDef.linearDamping = 5f;
        bodyDef.angularDamping = 2f;
        bodyDef.position.set(mDesiredBat1Position);
        Body bat = world.createBody(bodyDef);
        CircleShape batShape = new CircleShape();
        batShape.m_radius = 0.4f;
        fixtureDef = new FixtureDef();
        fixtureDef.density = 0.5f;
        fixtureDef.shape = batShape;
        fixtureDef.restitution = 0.6f;
        fixtureDef.friction = 0.2f;
        bat.createFixture(fixtureDef);
        mBat1 = bat;

        mDesiredBat2Position = new Vec2(WIDTH*3f/4f,HEIGHT/2f);
        bodyDef = new BodyDef();
        bodyDef.type = BodyType.DYNAMIC;
        bodyDef.linearDamping = 5f;
        bodyDef.angularDamping = 2f;
        bodyDef.position.set(mDesiredBat2Position);
        Body bat2 = world.createBody(bodyDef);
        CircleShape batShape2 = new CircleShape();
        batShape2.m_radius = 0.4f;
        fixtureDef = new FixtureDef();
        fixtureDef.density = 0.5f;
        fixtureDef.shape = batShape2;
        fixtureDef.restitution = 0.6f;
        fixtureDef.friction = 0.2f;
        bat2.createFixture(fixtureDef);
        mBat2 = bat2;
    }

    /**
     * Without both players the world is frozen and nothing is sent.
     */
    public void poll(INKFRequestContext aContext) throws Exception {
        if (mClient1!=null && mClient2!=null) {
            innerPoll(aContext);
        }
    }

    private void innerPoll(INKFRequestContext aContext) throws Exception {
        // pull each bat towards its desired position

        Vec2 batPos = mBat1.getPosition();
        // Force is 8 times the gap, e.g. a target 3 units to the right gives 24 in x; applying it
        // at the centre adds no torque.
        float forceX = 8*(mDesiredBat1Position.x-batPos.x);
        float forceY = 8*(mDesiredBat1Position.y-batPos.y);
        mBat1.applyForce(new Vec2(forceX,forceY),new Vec2(batPos.x,batPos.y));

        Vec2 bat2Pos = mBat2.getPosition();
        float forceX2 = 8*(mDesiredBat2Position.x-bat2Pos.x);
        float forceY2 = 8*(mDesiredBat2Position.y-bat2Pos.y);
        mBat2.applyForce(new Vec2(forceX2,forceY2),new Vec2(bat2Pos.x,bat2Pos.y));

        int velocityIterations=8;
        int positionIterations=4;
        mWorld.step(mTimeStep, velocityIterations, positionIterations); // THIS IS THE MAIN CALL - everything else is just set-up

        // Counts bodies active at the start of this pass, including those removed in it, so game
        // over is signalled on the next poll after the last removal.
        int numBodies = 0;
        
        for (Body b : mBody) {
            if (!b.isActive()) continue;
            numBodies++;
            Vec2 p = b.getPosition();
            // Leaving past the left edge scores for player 2, past the right edge for player 1.
            if (p.x < -BALL_RADIUS) {
                // Marks the body inactive so this and later loops skip its entry, which stays in
                // mBody after destroyBody.
                b.setActive(false);
                mWorld.destroyBody(b);
                mScore2+=mScoreInc;
                mScoreInc++;
            } else if (p.x > WIDTH+BALL_RADIUS) {
                b.setActive(false);
                mWorld.destroyBody(b);
                mScore1+=mScoreInc;
                mScoreInc++;
            }
        }

        // final step
        if (numBodies==0) {
            try {
                // send game over
                if (mScore1>mScore2) {
                    Utils.sendEventToSM("gameWin", mClient1, null, aContext);
                    Utils.sendEventToSM("gameLose", mClient2, null, aContext);
                } else {
                    Utils.sendEventToSM("gameWin", mClient2, null, aContext);
                    Utils.sendEventToSM("gameLose", mClient1, null, aContext);
                }
            } catch (Exception e) {
                org.dorvitor.layer0.util.Utils.throwableToString(e);
                throw e;
            }
            // No state update is sent on a game-over poll.
            return;
        }
        
        JSONObject message = new JSONObject();

        // send state to client
        JSONArray bodies = new JSONArray();
        message.put("bodies", bodies);
        int ai = 0;
        // ai compacts the list, so clients get only active bodies, in array order.
        for (int i = 0; i < mBody.length; i++) {
            Body b = mBody[i];
            if (!b.isActive()) continue;
            Vec2 position = b.getPosition();
            float angle = b.getAngle();
            JSONObject bodyJson = new JSONObject();
            // Pixels are truncated toward zero; the angle is negated because flipping y reverses
            // the direction of rotation.
            bodyJson.put("x",(int)(SCALE*position.x));
            bodyJson.put("y",(int)(SCALE*(HEIGHT-position.y)));
            bodyJson.put("a",mAngleFormat.format(-angle));
            bodies.put(ai++, bodyJson);
        }

        JSONObject bat1Json = new JSONObject();
        bat1Json.put("x",(int)(SCALE*mBat1.getPosition().x));
        bat1Json.put("y",(int)(SCALE*(HEIGHT-mBat1.getPosition().y)));
        bat1Json.put("a",mAngleFormat.format(-mBat1.getAngle()));
        message.put("bat1", bat1Json);


        JSONObject bat2Json = new JSONObject();
        bat2Json.put("x",(int)(SCALE*mBat2.getPosition().x));
        bat2Json.put("y",(int)(SCALE*(HEIGHT-mBat2.getPosition().y)));
        bat2Json.put("a",mAngleFormat.format(-mBat2.getAngle()));
        message.put("bat2", bat2Json);

        message.put("score1", mScoreFormat.format(mScore1));
        message.put("score2", mScoreFormat.format(mScore2));

        // The whole state travels under the single key "b".
        Map m = new HashMap();
        m.put("b", message);

        Utils.sendEventToClient("gameUpdate", ClientEventAccessor.getWebSocket(mClient1), m, aContext);
        Utils.sendEventToClient("gameUpdate", ClientEventAccessor.getWebSocket(mClient2), m, aContext);
    }

    /**
     * Use scaleX for x positions and widths, scaleY for y positions, and scaleHeight for heights.
     */
    private int scaleX(float aX) {
        return (int) (SCALE*aX);
    }

    /**
     * Flips y: world y 8 maps to pixel 0, world y 0 to pixel 400.
     */
    private int scaleY(float aY) {
        return (int) (SCALE*(HEIGHT-aY));
    }

    private int scaleHeight(float aY) {
        return (int) (SCALE*aY);
    }

    /**
     * Does nothing; the world and slots stay as they are.
     */
    public void stop() {
    }
}
