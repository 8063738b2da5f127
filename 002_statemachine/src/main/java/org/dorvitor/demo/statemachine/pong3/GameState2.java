/*
 * Runs one two-player game on a jbox2d world that reset fills with walls, seventeen square balls
 * and two circular bats. registerClient fills two player slots and, once both are set, sends each
 * player's web socket an initiateGame event holding the field size in pixels, the player names and
 * the wall rectangles. After that the caller must call poll repeatedly. Each poll pushes the bats
 * toward the targets stored by setMouse, steps the world by the period given to the constructor,
 * scores balls that leave past the left or right edge, and sends either a gameUpdate snapshot or,
 * once no ball is active, gameWin and gameLose to the state machines. beginContact is registered
 * as the world's contact listener and sets the hit flags reported in each snapshot.
 */
package org.dorvitor.demo.statemachine.pong3;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;
import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dorvitor.layer0.nkf.INKFRequestContext;

/** Manages the physics state of a game
 */
public class GameState2 implements ContactListener
    {
    /**
     * Passed to ClientEventAccessor.removeGame once both player slots are empty.
     */
    private final String mId;
    /**
     * Player slots, where null means free; the first slot's player steers the left half, the
     * second the right half.
     */
    private String mClient1;
    private String mClient2;
    private World mWorld;
    /**
     * Ball bodies; a scored ball stays in the array but is inactive, so every loop over it filters
     * with isActive.
     */
    private Body[] mBody;
    private Body mBat1;
    /**
     * Target in world units, written by setMouse and read by innerPoll to steer bat 1.
     */
    private Vec2 mDesiredBat1Position;
    private Body mBat2;
    private Vec2 mDesiredBat2Position;
    /**
     * Cleared just before each world step and set by beginContact during it, so they reflect
     * contacts from the latest step only.
     */
    private boolean mBat1Hit;
    private boolean mBat2Hit;
    /**
     * Seconds per step, taken from the poll period in milliseconds, e.g. 40 ms gives 0.04.
     */
    private final float mTimeStep;
    /**
     * US locale keeps '.' as the decimal mark; at most two decimals, so 1.2345 becomes "1.23" and
     * 2.0 becomes "2".
     */
    private final NumberFormat mAngleFormat;
    /**
     * At least two integer digits, so a score of 7 is sent as "07".
     */
    private final NumberFormat mScoreFormat;
    private int mScore1;
    private int mScore2;
    /**
     * Points the next goal is worth: it starts at 1 and grows by one after every goal, so goals
     * are worth 1, 2, 3 and so on.
     */
    private int mScoreInc;
    /**
     * Wall rectangles in world units, stored by their top-left corner, and sent to clients in
     * initiateGame.
     */
    private List<Box> mBounds = new ArrayList<Box>();
    
    /**
     * Field size in world units; SCALE pixels per unit makes the client field 840 by 560 pixels.
     */
    private static final int WIDTH = 12;
    private static final int HEIGHT = 8;
    private static final float SCALE = 70.0f;
    /**
     * Half-side of the square ball, also used as the margin past an edge that counts as a goal.
     */
    private static final float BALL_RADIUS = 0.2f;
    private static final float BAT_RADIUS = 0.4f;
    /**
     * Stored as ball fixture user data; beginContact matches it by reference.
     */
    private static final String BALL = "ThisIsABall";

    /**
     * aPeriod is the time between polls in milliseconds.
     */
    public GameState2(String aId, long aPeriod)
        {
        mId = aId;
        mTimeStep = aPeriod/1000.0f;
        mAngleFormat = NumberFormat.getInstance(Locale.US);
        mAngleFormat.setMaximumFractionDigits(2);
        mAngleFormat.setMinimumFractionDigits(0);
        mAngleFormat.setGroupingUsed(false);
        mScoreFormat = NumberFormat.getInstance(Locale.US);
        mScoreFormat.setMinimumIntegerDigits(2);
        mScoreFormat.setMaximumFractionDigits(0);
        mScoreFormat.setGroupingUsed(false);
        this.reset();
        }

    /**
     * A client goes into the first free slot. When both slots are already full, no slot changes,
     * but initiateGame is still sent again to both players.
     */
    public void registerClient(String aClientId) throws Exception
        {
        if(mClient1 == null)
            {
            mClient1 = aClientId;
            }
        else if(mClient2 == null)
            {
            mClient2 = aClientId;
            }

        if(mClient1 != null && mClient2 != null)
            {
            JSONArray boundsArray = new JSONArray();
            for(Box b:mBounds)
                {
                JSONObject boundJson = new JSONObject();
                // Positions are flipped to screen y, and sizes are only scaled. For example, the
                // bottom wall Box(0, 0.125, 12, 0.25) becomes x 0, y 551, w 840, h 17.
                boundJson.put("x",this.scaleX(b.mX));
                boundJson.put("y",this.scaleY(b.mY));
                boundJson.put("w",this.scaleX(b.mW));
                boundJson.put("h",this.scaleHeight(b.mH));
                boundsArray.put(boundJson);
                }
            
            Map<String,Object> payload = new HashMap<String,Object>();
            payload.put("width",WIDTH*SCALE);
            payload.put("height",HEIGHT*SCALE);
            payload.put("player1", ClientEventAccessor.getClient(mClient1).getName());
            payload.put("player2", ClientEventAccessor.getClient(mClient2).getName());
            payload.put("bounds",boundsArray);
            
            Utils.sendEventToClient("initiateGame",
                                    ClientEventAccessor.getWebSocket(mClient1), payload, null);
            Utils.sendEventToClient("initiateGame",
                                    ClientEventAccessor.getWebSocket(mClient2), payload, null);
            }
        }
    
    /**
     * Frees whichever slot holds the id. The game is removed from ClientEventAccessor only when
     * both slots end up empty.
     */
    public void deregisterClient(String aClientId)
        {
        if(aClientId.equals(mClient1))
            {
            mClient1 = null;    
            }
        else if(aClientId.equals(mClient2))
            {
            mClient2 = null;    
            }

        if(mClient1 == null && mClient2 == null)
            {
            ClientEventAccessor.removeGame(mId);
            }
        }
    
    /**
     * Returns -1 for an id that holds neither slot.
     */
    public int getScoreFor(String aClientId)
        {
        int result = -1;
        if(aClientId.equals(mClient1))
            {
            result = mScore1;
            }
        else if(aClientId.equals(mClient2))
            {
            result = mScore2;
            }
        return result;
        }
    
    /**
     * Turns pixel coordinates into world units, flipping y because screen y grows downward. y is
     * clamped to 0..8, and x to the player's half: 0..6 for slot 1, 6..12 for slot 2. Example:
     * pixel (420, 140) becomes (6, 6). Other ids are ignored.
     */
    public void setMouse(String aClient, float aX,float aY)
        {
        float x = aX/SCALE;
        float y = HEIGHT-aY/SCALE;
        if(y < 0.0f)
            {
            y = 0.0f;
            }
        if(y > HEIGHT)
            {
            y = HEIGHT;
            }
        
        if(aClient.equals(this.mClient1))
            {
            if(x > WIDTH/2.0f)
                {
                x = WIDTH/2.0f;
                }
            if(x < 0.0f)
                {
                x = 0.0f;
                }
            
            this.mDesiredBat1Position = new Vec2(x, y);
            }
        else if(aClient.equals(this.mClient2))
            {
            if(x < WIDTH/2.0f)
                {
                x = WIDTH/2.0f;
                }
            if(x > WIDTH)
                {
                x = WIDTH;
                }
            this.mDesiredBat2Position = new Vec2(x, y);
            }
        }
    
    public String getId()
        {
        return mId;
        }

    /**
     * Axis-aligned rectangle in world units whose (mX, mY) is the top-left corner with y pointing
     * up.
     */
    private static class Box
        {
        public float mX;
        public float mY;
        public float mW;
        public float mH;
        public Box(float aX, float aY, float aW, float aH)
            {
            mX = aX;
            mY = aY;
            mW = aW;
            mH = aH;
            }
        }

    /**
     * aX, aY is the centre and setAsBox takes half-extents. The default BodyDef makes a static
     * body. The recorded Box is its top-left corner, e.g. centre (0, 1.2) with size 0.25 by 4
     * gives Box(-0.125, 3.2, 0.25, 4).
     */
    private void createStaticBox(float aX, float aY, float aWidth, float aHeight)
        {
        BodyDef groundBD = new BodyDef();
        groundBD.position.set(aX,aY);
        Body ground = mWorld.createBody(groundBD);
        PolygonShape groundBox = new PolygonShape();
        groundBox.setAsBox(aWidth*0.5f, aHeight*0.5f);
        ground.createFixture(groundBox, 1.0f);
        mBounds.add(new Box(aX-aWidth*0.5f,aY+aHeight*0.5f,aWidth,aHeight));
        }
    
    /**
     * Builds a fresh world with zero gravity and installs this object as its contact listener.
     * mScore1 and mScore2 are not touched here.
     */
    private void reset()
        {
        mWorld = new World(new Vec2(0,0), false);
        mWorld.setContactListener(this);
        mScoreInc = 1;
        final float boxThickness = 0.25f;
        mBounds.clear();
        // bottom
        createStaticBox(WIDTH/2.0f,0.0f,WIDTH,boxThickness);
        // top
        createStaticBox(WIDTH/2.0f,HEIGHT,WIDTH,boxThickness);
        // edge bits left
        createStaticBox(0,1.2f,boxThickness,4.0f);
        // Each side has two 4-unit posts centred at y 1.2 and 6.8, covering -0.8..3.2 and
        // 4.8..8.8. The gap from 3.2 to 4.8 is the goal mouth that balls leave through.
        createStaticBox(0,6.8f,boxThickness,4.0f);
        //right
        createStaticBox(WIDTH,1.2f,boxThickness,4.0f);
        createStaticBox(WIDTH,6.8f,boxThickness,4.0f);

        // Balls start at random points anywhere in the field and may overlap walls or each other.
        final int N = 17;
        mBody = new Body[N];
        PolygonShape ballShape = new PolygonShape();
        // Each ball is a 0.4 by 0.4 square.
        ballShape.setAsBox(BALL_RADIUS, BALL_RADIUS);
        for(int i = 0; i < N; i++)
            {
            BodyDef ballDef = new BodyDef();
            ballDef.type = BodyType.DYNAMIC;
            ballDef.position.set((float)(WIDTH*Math.random()),(float)(HEIGHT*Math.random()));
            ballDef.angle = 0;
            Body ball = mWorld.createBody(ballDef);
            FixtureDef fd = new FixtureDef();
            fd.shape = ballShape;
            fd.restitution = 0.95f;
            fd.density = 1.0f;
            fd.friction = 0.1f;
            Fixture fixture = ball.createFixture(fd);
            fixture.m_userData = BALL;

            mBody[i] = ball;
            }
        // Setup bat 1
        mDesiredBat1Position = new Vec2(3.0f,4.0f);
        BodyDef batBD = new BodyDef();
        batBD.type = BodyType.DYNAMIC;
        batBD.linearDamping = 5;
        batBD.angularDamping = 2;
        batBD.position.set(mDesiredBat1Position);
        Body bat = mWorld.createBody(batBD);
        CircleShape batShape = new CircleShape();
        batShape.m_radius = BAT_RADIUS;        
        FixtureDef fd = new FixtureDef();
        fd.density = 0.5f;
        fd.shape = batShape;
        fd.restitution = 0.6f;
        fd.friction = 0.2f;
        bat.createFixture(fd);
        mBat1 = bat;
        
        // Mirror of bat 1, starting at (9, 4) in the right half.
        mDesiredBat2Position = new Vec2(WIDTH-3.0f,4.0f);
        BodyDef batBD2 = new BodyDef();
        batBD2.type = BodyType.DYNAMIC;
        batBD2.linearDamping = 5;
        batBD2.angularDamping = 2;
        batBD2.position.set(mDesiredBat2Position);
        Body bat2 = mWorld.createBody(batBD2);
        CircleShape batShape2 = new CircleShape();
        batShape2.m_radius = BAT_RADIUS;        
        FixtureDef fd2 = new FixtureDef();
        fd2.density = 0.5f;
        fd2.shape = batShape2;
        fd2.restitution = 0.6f;
        fd2.friction = 0.2f;
        bat2.createFixture(fd2);
        mBat2 = bat2;
        }

    /**
     * Nothing moves unless both slots are filled, so the game pauses while a player is missing.
     */
    public void poll(INKFRequestContext aContext) throws Exception
        {
        if(mClient1 != null && mClient2 != null)
            {
            innerPoll(aContext);
            }
        }
    
    /**
     * The force on each bat is 8 times its offset from the target, applied at its centre. For
     * example, a bat at (2, 4) aiming for (3, 4) gets force (8, 0).
     */
    private void innerPoll(INKFRequestContext aContext) throws Exception
        {
        Vec2 bp = mBat1.getPosition();
        float vx = 8*(mDesiredBat1Position.x-bp.x);
        float vy = 8*(mDesiredBat1Position.y-bp.y);
        mBat1.applyForce(new Vec2(vx,vy),new Vec2(bp.x,bp.y));

        Vec2 bp2 = mBat2.getPosition();
        float vx2 = 8*(mDesiredBat2Position.x-bp2.x);
        float vy2 = 8*(mDesiredBat2Position.y-bp2.y);
        mBat2.applyForce(new Vec2(vx2,vy2),new Vec2(bp2.x,bp2.y));
        
        int velocityIterations = 8;
        int positionIterations = 4;
        mBat2Hit = false;
        mBat1Hit = false;
        mWorld.step(mTimeStep,velocityIterations,positionIterations);
        // Counts balls still active after this step, including those scored below, so the end of
        // the game is detected on the poll after the last goal.
        int activeCount = 0;
        for(Body b:mBody)
            {
            if(b.isActive())
                {
                activeCount++;
                Vec2 p = b.getPosition();
                // A ball whose centre is past -0.2 has fully left on the left, which scores for
                // player 2. Deactivating it before destroying it keeps the later isActive checks
                // skipping it.
                if(p.x < -BALL_RADIUS)
                    {
                    b.setActive(false);
                    mWorld.destroyBody(b);

                    // With seventeen balls the goal values add up to 1+2+…+17 = 153 points in
                    // total.
                    mScore2 += mScoreInc;
                    mScoreInc++;

                    Utils.sendEventToClient("goal", ClientEventAccessor.getWebSocket(mClient2), null, aContext);
                    }
                else if(p.x > WIDTH + BALL_RADIUS)
                    {
                    b.setActive(false);
                    mWorld.destroyBody(b);

                    mScore1 += mScoreInc;
                    mScoreInc++;

                    Utils.sendEventToClient("goal", ClientEventAccessor.getWebSocket(mClient1), null, aContext);
                    }
                }
            }
        // Equal scores fall to the else branch, so player 2 wins a tie.
        if(activeCount == 0)
            {
            try
                {
                //send gameLose and gameWin events for clients
                if(mScore1 > mScore2)
                    {
                    Utils.sendEventToSM("gameWin", mClient1, null, aContext);
                    Utils.sendEventToSM("gameLose", mClient2, null, aContext);
                    }
                else
                    {
                    Utils.sendEventToSM("gameWin", mClient2, null, aContext);
                    Utils.sendEventToSM("gameLose", mClient1, null, aContext);
                    }
                }
            catch(Exception e)
                {
                org.dorvitor.layer0.util.Utils.throwableToString(e);
                throw e;
                }
            }
        else
            {
            // One payload object is built and sent to both players.
            JSONObject state = this.serializeGameState2();
            Map payload = new HashMap();
            payload.put("b", state);
            Utils.sendEventToClient("gameUpdate", ClientEventAccessor.getWebSocket(mClient1), payload, aContext);
            Utils.sendEventToClient("gameUpdate",ClientEventAccessor.getWebSocket(mClient2), payload, aContext);
            }
        }
    

    /**
     * Object form of a snapshot: one {x, y, a} entry per active ball, in pixels with y flipped,
     * and the negated angle as a formatted string.
     */
    private JSONObject serializeGameState() throws JSONException
        {
        JSONObject state = new JSONObject();
        JSONArray bodiesArray = new JSONArray();
        state.put("bodies",bodiesArray);
        int ai = 0;
        for(int i = 0; i < mBody.length; i++)
            { 
            Body b = mBody[i];
            if(!b.isActive()) continue;
            Vec2 position = b.getPosition();
            float angle = b.getAngle();
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("x", (int)(SCALE*position.x));
            bodyJson.put("y", (int)(SCALE*(HEIGHT-position.y)));
            bodyJson.put("a", this.mAngleFormat.format(-angle));
            bodiesArray.put(ai++, bodyJson);
            }
        JSONObject bat1Json = new JSONObject();
        bat1Json.put("x",(int)(SCALE*mBat1.getPosition().x));
        bat1Json.put("y",(int)(SCALE*(HEIGHT-mBat1.getPosition().y)));
        bat1Json.put("a",this.mAngleFormat.format(-mBat1.getAngle()));
        bat1Json.put("hit",this.mBat1Hit);
        state.put("bat1",bat1Json);
        JSONObject bat2Json = new JSONObject();
        bat2Json.put("x",(int)(SCALE*mBat2.getPosition().x));
        bat2Json.put("y",(int)(SCALE*(HEIGHT-mBat2.getPosition().y)));
        bat2Json.put("a",this.mAngleFormat.format(-mBat2.getAngle()));
        bat2Json.put("hit",this.mBat2Hit);
        state.put("bat2",bat2Json);
        state.put("score1",this.mScoreFormat.format(this.mScore1));
        state.put("score2",this.mScoreFormat.format(this.mScore2));
        
        return state;

        }
    
    /**
     * Compact snapshot using parallel arrays x, y and a indexed by active ball. Ball angles are
     * wrapped into 0..2π and sent as hundredths: -0.5 becomes 5.783, sent as 578. Bats carry a
     * negated formatted angle and their hit flag; scores are sent as two-digit strings.
     */
    private JSONObject serializeGameState2() throws JSONException
        {
        JSONObject state = new JSONObject();
        JSONArray xa = new JSONArray();
        JSONArray ya = new JSONArray();
        JSONArray aa = new JSONArray();
        
        float twoPi = (float)(2.0f*Math.PI);
        int ai = 0;
        for(int i = 0; i < mBody.length; i++)
            { 
            Body b = mBody[i];
            if(!b.isActive()) continue;
            Vec2 position = b.getPosition();
            float angle = b.getAngle();
            angle = angle % twoPi;
            if(angle < 0) angle = angle + twoPi;
            xa.put(ai, (int)(SCALE*position.x));
            ya.put(ai,(int)(SCALE*(HEIGHT-position.y)));
            aa.put(ai,(int)(angle*100.0f));
            ai++;
            }
        state.put("x",xa);
        state.put("y",ya);
        state.put("a",aa);
        JSONObject bat1Json = new JSONObject();
        bat1Json.put("x",(int)(SCALE*mBat1.getPosition().x));
        bat1Json.put("y",(int)(SCALE*(HEIGHT-mBat1.getPosition().y)));
        bat1Json.put("a",this.mAngleFormat.format(-mBat1.getAngle()));
        bat1Json.put("hit",this.mBat1Hit);
        state.put("bat1",bat1Json);
        JSONObject bat2Json = new JSONObject();
        bat2Json.put("x",(int)(SCALE*mBat2.getPosition().x));
        bat2Json.put("y",(int)(SCALE*(HEIGHT-mBat2.getPosition().y)));
        bat2Json.put("a",this.mAngleFormat.format(-mBat2.getAngle()));
        bat2Json.put("hit",this.mBat2Hit);
        state.put("bat2",bat2Json);
        state.put("score1",this.mScoreFormat.format(this.mScore1));
        state.put("score2",this.mScoreFormat.format(this.mScore2));
        
        return state;

        }


    
    /**
     * World-to-pixel conversions that truncate; scaleY also flips the axis, while scaleHeight only
     * scales a size.
     */
    private int scaleX(float aX)
        {
        return (int)(GameState2.SCALE*aX);
        }
    
    private int scaleY(float aY)
        {
        return (int)(GameState2.SCALE*(HEIGHT-aY));
        }

    private int scaleHeight(float aY)
        {
        return (int)(GameState2.SCALE*aY);
        }

    
    public void stop()
        {
        }

    /**
     * Each bat has one fixture, so its first fixture identifies it; a ball is recognised by its
     * BALL tag. Either fixture order counts. Ball–ball and wall contacts set nothing.
     */
    @Override
    public void beginContact(Contact contact)
        {
        Fixture fixtureA = contact.m_fixtureA;
        Fixture fixtureB = contact.m_fixtureB;
        Fixture bat1 = mBat1.m_fixtureList;
        Fixture bat2 = mBat2.m_fixtureList;
        if(fixtureA ==  bat1 && fixtureB.m_userData == BALL)
            {
            mBat1Hit = true;
            }
        else if(fixtureB == bat1 && fixtureA.m_userData == BALL)
            {
            mBat1Hit = true;
            }
        else if(fixtureA ==  bat2 && fixtureB.m_userData == BALL)
            {
            mBat2Hit = true;
            }
        else if(fixtureB == bat2 && fixtureA.m_userData == BALL)
            {
            mBat2Hit = true;
            }
        
        }

    @Override
    public void endContact(Contact contact)
        {
        }


    @Override
    public void postSolve(Contact contact, ContactImpulse impulse)
        {
        }


    @Override
    public void preSolve(Contact contact, Manifold manifold)
        {
        }

    }
