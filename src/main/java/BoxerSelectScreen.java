import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;

/**
 * Each instance of this class represents one real time screen in the main 
 * flow of the application.  This screen handles the actual choice of who is 
 * boxing who.
 */
public final class BoxerSelectScreen extends GameScreen 
{
    private int[]           frameIds;
    private Record[]        boxers;
    private Actor        leftSprite, rightSprite;
    private boolean         leftArmRaised, rightArmRaised, pendingFight;
    private int[]                  boxerIds;
    private int                 cooldown;
    private int                 inputDelay;
    private int                 leftArmAngle, rightArmAngle;
    private int                 menuPhase, returnScreen, leftIndex, rightIndex, savedRound;
    private AffineTrans         transform;
    private Camera              camera;
    private boolean             leftCursorMoved, rightCursorMoved;
    private int                 transitionTimer, transitionScreen, transitionParam;
    private static final int[] menuIconIds = new int[] {
                                               153, 
                                               154,
                                               155,
                                               156, 
                                               157
                                           };
    public static final int    menuItemCount = menuIconIds.length;
    private int menuSelection;

    /**
     * Constructor for BoxerSelectScreen class.  Certain fields are initialized here.
     */
    public BoxerSelectScreen () 
    {
        frameIds = new int[5];
        boxers = null;
        leftSprite = null;
        rightSprite = null;
        leftArmRaised = rightArmRaised = pendingFight = false;
        boxerIds = null;
        cooldown = inputDelay = 0;
        leftArmAngle = 27 << 16;
        rightArmAngle = -27 << 16;
        menuPhase = returnScreen = 0;
        leftIndex = rightIndex = savedRound = 0;
        transform = null;
        camera = null;
        leftCursorMoved = rightCursorMoved = false;
        transitionTimer = transitionScreen = transitionParam = -1;
        menuSelection = 0;
        state = 0;
        
        if (BoxingCanvas.getInstance().returnState != -1) {
            state = BoxingCanvas.getInstance().returnState;
        }
        
        frameIds[0] = 19;
        frameIds[1] = 20;
        frameIds[2] = 21;
        frameIds[3] = 22;
        frameIds[4] = 23;
        
        //-- Load previously selected boxers...
        leftIndex   = BoxingCanvas.getInstance().saveData.lastLeftBoxer;
        rightIndex  = BoxingCanvas.getInstance().saveData.lastRightBoxer;
        savedRound  = BoxingCanvas.getInstance().saveData.lastRound;
    }

    /**
     * Called when the screen is instantiated.  Handles any loading, 
     * initialization and configuring needed for the screen.
     */
    public final void init() 
    {
        loadProgress = 0;

        BoxingCanvas.images.load( BoxingCanvas.resources, 14 );
        BoxingCanvas.images.load( BoxingCanvas.resources, 16 );
        BoxingCanvas.images.load( BoxingCanvas.resources, 13 );
        BoxingCanvas.images.load( BoxingCanvas.resources, 15 );
        BoxingCanvas.images.load( BoxingCanvas.resources, 41 );
        BoxingCanvas.images.load( BoxingCanvas.resources, 43 );
        loadProgress = 10;

        transform = new AffineTrans();
        loadProgress = 20;

        //Count number of boxers
        int boxerIndex, count = 0, i;
        Record coach;

        for ( i = 0; i < BoxingCanvas.boxerRecords.size(); i++ ) {
            coach = BoxingCanvas.boxerRecords.get( i );
            boxerIndex = BoxingCanvas.boxerModels.indexOf( coach.getDescription() );

            if( boxerIndex >= 0 ) {
                count++;
            }
        }
        loadProgress = 35;
        
        //-- Add Career Guy to boxers list...
        if(BoxingCanvas.getInstance().saveData.careerGuyUnlocked) {
            count++;
        }

        boxers = new Record[count];
        boxerIds = new int[count];
        loadProgress = 50;

        count = 0;

        for( i = 0; i < BoxingCanvas.boxerRecords.size(); i++ ) {
            coach = BoxingCanvas.boxerRecords.get( i );
            boxerIndex = BoxingCanvas.boxerModels.indexOf( coach.getDescription() );

            if( boxerIndex >= 0 ) {
                boxers[count] = coach;
                boxerIds[count++] = boxerIndex;
            }
        }
        loadProgress = 65;
        
        //-- Add Career Guy to boxers list (last slot)...
        if(BoxingCanvas.getInstance().saveData.careerGuyUnlocked) {
           int readyBoxerId = BoxingCanvas.boxerModels.indexOf( "Career Guy" );
           boxerIds[boxerIds.length - 1] = readyBoxerId;
           boxers[boxers.length - 1] = BoxingCanvas.getInstance().saveData.getCareerBoxer(); 
        }

        loadProgress = 70;
        BoxingCanvas.getInstance().loadSharedAssets();
        loadProgress = 75;
        BoxingCanvas.getInstance().loadSelectAssets();
        loadProgress = 80;
        camera = new Camera();
        camera.apply( transform );
        loadProgress = 90;
        System.gc();
        loadProgress = 100;
        ready = true;
        suspended = false;
    }

    /**
     * Called to free any assets used solely by this screen
     */
    public final void release() 
    {
        ready = false;
        suspended = true;

        BoxingCanvas.images.unload( 14 );
        BoxingCanvas.images.unload(16);
        BoxingCanvas.images.unload(13);
        BoxingCanvas.images.unload(15);
        BoxingCanvas.images.unload(41);
        BoxingCanvas.images.unload(43);
        boxerIds = null;
        boxers = null;
        transform = null;
        camera = null;
        leftSprite = null;
        rightSprite = null;        
        System.gc();
    }

    /**
     * Called periodically to update the state of the screen.
     * @param deltaTime the number of milliseconds since the last update
     */
    public final void update(long deltaTime) 
    {
        if (!ready || suspended) {
            return;
        }
        if (inputDelay < 1) {
            if (leftIndex >= 0) {
                if ( (state == 7 ||
                     state == 9) &&
                     leftSprite == null) {
                    BoxingCanvas.getLeftBoxer().screen = this;
                    BoxingCanvas.getLeftBoxer().setup( boxerIds[leftIndex], boxers[leftIndex] );
                    leftSprite = BoxingCanvas.getLeftBoxer();
                    leftSprite.load();
                    leftSprite.setAnimation( 1 );
                }
            }
            if (rightIndex >= 0) {
                if ( (state == 7 ||
                     state == 9) &&
                     rightSprite == null) {
                    BoxingCanvas.getRightBoxer().screen = this;
                    BoxingCanvas.getRightBoxer().setup( boxerIds[rightIndex], boxers[rightIndex] );
                    rightSprite = BoxingCanvas.getRightBoxer();
                    rightSprite.load();
                    rightSprite.setAnimation( 1 );
                }
            }
        } else {
            --inputDelay;
        }
        elapsed = elapsed + deltaTime;
        BoxingCanvas.images.update( deltaTime );

        if (BoxingCanvas.getInstance().isFadeDone() == true) {
            BoxingCanvas.getInstance().clearFade();
            changeState(transitionTimer);
        }

        byte leftMode = 0; 
        byte rightMode = 0; 

        if (state == 7 || state == 9) {
            if (leftArmRaised && state != 7) {
                leftMode = 2;
                if (leftArmAngle < 75 << 16)
                    leftArmAngle += MathUtil.mul((int) (deltaTime << 16), 0x3333);
                if (leftArmAngle > 75 << 16)
                    leftArmAngle = 75 << 16;
            } else {
                if (state == 7) {
                    leftMode = 1;
                    if (leftArmAngle > 27 << 16)
                        leftArmAngle -= MathUtil.mul((int) (deltaTime << 16), 0x3333);
                    if (leftArmAngle < 27 << 16)
                        leftArmAngle = 27 << 16;
                }
            }

            updateBoxerPose(deltaTime, leftIndex, leftSprite, leftMode);
            if (rightArmRaised) {
                rightMode = 2;
                if (rightArmAngle > -75 << 16)
                    rightArmAngle -= MathUtil.mul((int) (deltaTime << 16), 0x3333);
                if (rightArmAngle < -75 << 16)
                    rightArmAngle = -75 << 16;
            } else {
                if (state == 9) {
                    rightMode = 1;
                }
                if (rightArmAngle < -27 << 16)
                    rightArmAngle += MathUtil.mul((int) (deltaTime << 16), 0x3333);
                if (rightArmAngle > -27 << 16)
                    rightArmAngle = -27 << 16;
            }

            updateBoxerPose(deltaTime, rightIndex, rightSprite, rightMode);
            if (state == 9 &&
                pendingFight == true &&
                elapsed > 1000 &&
                !BoxingCanvas.getInstance().fadeActive) {

                //-- Delete all previously created boxers
                BoxingCanvas.getInstance().boutReady = false;
                BoxingCanvas.getInstance().bout = null;
                System.gc();
                //-- Create new boxers
                BoxingCanvas.getInstance().bout = new Bout(0,
                                                 boxerIds[leftIndex],
                                                 leftSprite,
                                                 boxers[leftIndex],
                                                 boxerIds[rightIndex],
                                                 rightSprite,
                                                 boxers[rightIndex],
                                                 0,
                                                 0,
                                                 0,
                                                 false, 0, 0, 6);


               //-- Save selected boxers...
               BoxingCanvas.getInstance().saveData.lastRound   = savedRound;
               BoxingCanvas.getInstance().saveData.lastLeftBoxer = leftIndex;
               BoxingCanvas.getInstance().saveData.lastRightBoxer  = rightIndex;
               BoxingCanvas.getInstance().saveData.save();

                transitionParam = -1;
                transitionScreen = 1;
                transitionTimer = 15;
                BoxingCanvas.getInstance().startFade(0, 8, 96);
                BoxingCanvas.getInstance().returnState = 7;
            }
        }
    }

    private void drawSelectScreen(Graphics graphics)
    {
        BoxingCanvas.images.draw( graphics, 0, 0, 0, 0 );
        BoxingCanvas.getInstance().drawText( graphics, 158, BoxingCanvas.getInstance().fontId, 22, 3, Graphics.TOP | Graphics.LEFT );

        BoxingCanvas.getInstance().drawSelectionBar( graphics, 16, 22 + (12 * menuSelection) - 2, 90, 0 );
        for( int i = 0; i < menuItemCount; i++ ) {
            BoxingCanvas.getInstance().drawText( graphics, menuIconIds[i], BoxingCanvas.getInstance().fontId, 20, 22 + (12 * i), Graphics.TOP | Graphics.LEFT );
        }
    }

    private void drawTitle(Graphics graphics) {
        int[] options;
        BoxingCanvas.images.draw( graphics, 41, 0, 0, 0 );

        if (state == 16) {
            options = new int[1];
            options[0] = 70;
            BoxingCanvas.getInstance().drawSoftKeyMenu( graphics,
                                '\u0002',
                                122,
                                140,
                                options,
                                -1,
                                -1 );
        } else if ((elapsed & 0x3FF) < 450) {
            int x = 53;
            int y = 131;
            if( Config.screenType == 3 ) {
                x = 31;
            }
            BoxingCanvas.getInstance().drawText( graphics,
                                139,
                                BoxingCanvas.getInstance().fontId,
                                x,
                                y,
                                Graphics.TOP | Graphics.LEFT );
        }
    }

    private void drawBoxers(Graphics graphics) {
        int graphicsX = 0;
        int y = 59;
        if (graphics == null) {
            return;
        }
        int pushState = state;
        BoxingCanvas.images.draw( graphics, 0, 0, 0, 0 );

        Graphics3D graphics3D = BoxingCanvas.graphics3D;
        graphics3D.bind( graphics );
        camera.setLookAt( 163840,
                 327680,
                 524288,
                 163840,
                 331776,
                 0 );
        Actor sprite = leftSprite;

        if (leftIndex >= 0 && sprite != null) {
            sprite.setRotation(leftArmAngle);
            sprite.setPosition( 0, 0 );
            sprite.render( graphics3D, transform );
        }
        graphics3D.flush();
        camera.setLookAt( -163840,
                 327680,
                 524288,
                 -163840,
                 331776,
                 0 );

        sprite = rightSprite;

        if (rightIndex >= 0 && sprite != null) {
            sprite.setRotation(rightArmAngle);
            sprite.setPosition( 0, 0 );
            sprite.render( graphics3D, transform );
        }

        BoxingCanvas.images.draw( graphics, 43, 0,
                            BoxingCanvas.getInstance().getWidth() >> 1,
                            (BoxingCanvas.getInstance().getHeight() >> 2) );
        graphics3D.flush();
        graphics3D.release( graphics );

        if (leftIndex >= 0) {
            if (state == 7) {
                graphics.setColor( 0xffffcb1a );
                graphics.fillRect(graphicsX + 4, y, 57, 55);
                graphics.setColor( 0xfff08e0e );
                graphics.fillRect(graphicsX + 5, y + 1, 55, 53);

            } else {
                graphics.setColor( 0xff504008 );
                graphics.fillRect(graphicsX + 4, y, 57, 55);
            }

            graphics.setColor( 0xff000000 );
            graphics.fillRect(graphicsX + 6, y + 2, 53, 51);
            graphics.setColor( 0xffa30200 );
            graphics.fillRect(graphicsX + 6, y + 2, 53, 16);
            graphics.setColor( 0xff490400 );
            graphics.fillRect(graphicsX + 7, y + 3, 51, 14);

            BoxingCanvas.getInstance().font.drawString( graphics,
                                    boxers[leftIndex].getName(),
                                    graphicsX + 7,
                                    y + 3,
                                    Graphics.TOP | Graphics.LEFT );

            y += 4 + BoxingCanvas.getInstance().font.height;
            BoxingCanvas.getInstance().font.drawString( graphics,
                                    boxers[leftIndex].getDescription(),
                                    graphicsX + 7,
                                    y,
                                    Graphics.TOP | Graphics.LEFT );
            y = 78;
            int graphicsWidth = 0;            

            BoxingCanvas.getInstance().drawFontText( graphics,
                             frameIds[0],
                             BoxingCanvas.getInstance().font,
                             graphicsX + 7 - graphicsWidth,
                             y,
                             Graphics.TOP | Graphics.LEFT );

            BoxingCanvas.getInstance().font.drawString( graphics,
                                    Integer.toString( boxers[leftIndex].power ),
                                    graphicsX + 54 + 4,
                                    y,
                                    Graphics.TOP | Graphics.RIGHT );

            y += 7;

            BoxingCanvas.getInstance().drawFontText( graphics,
                             frameIds[1],
                             BoxingCanvas.getInstance().font,
                             graphicsX + 7 - graphicsWidth,
                             y,
                             Graphics.TOP | Graphics.LEFT );

            BoxingCanvas.getInstance().font.drawString( graphics,
                                    Integer.toString( boxers[leftIndex].speed ),
                                    graphicsX + 54 + 4,
                                    y,
                                    Graphics.TOP | Graphics.RIGHT );

            y += 7;

            BoxingCanvas.getInstance().drawFontText( graphics,
                             frameIds[2],
                             BoxingCanvas.getInstance().font,
                             graphicsX + 7 - graphicsWidth,
                             y,
                             Graphics.TOP | Graphics.LEFT );

            BoxingCanvas.getInstance().font.drawString( graphics,
                                    Integer.toString( boxers[leftIndex].stamina ),
                                    graphicsX + 54 + 4,
                                    y,
                                    Graphics.TOP | Graphics.RIGHT );

            y += 7;

            BoxingCanvas.getInstance().drawFontText( graphics,
                             frameIds[3],
                             BoxingCanvas.getInstance().font,
                             graphicsX + 7 - graphicsWidth,
                             y,
                             Graphics.TOP | Graphics.LEFT );

            BoxingCanvas.getInstance().font.drawString( graphics,
                                    Integer.toString( boxers[leftIndex].defense ),
                                    graphicsX + 54 + 4,
                                    y,
                                    Graphics.TOP | Graphics.RIGHT );

            y += 7;

            BoxingCanvas.getInstance().drawFontText( graphics,
                             frameIds[4],
                             BoxingCanvas.getInstance().font,
                             graphicsX + 7 - graphicsWidth,
                             y,
                             Graphics.TOP | Graphics.LEFT );

            BoxingCanvas.getInstance().font.drawString( graphics,
                                    Integer.toString( boxers[leftIndex].agility ),
                                    graphicsX + 54 + 4,
                                    y,
                                    Graphics.TOP | Graphics.RIGHT );

            if( leftSprite == null ) {
                BoxingCanvas.getInstance().font.drawString( graphics,
                                        BoxingCanvas.getText( 24 ),
                                        graphicsX + 5,
                                        30,
                                        Graphics.TOP | Graphics.LEFT );
            }
        }

        graphicsX = (BoxingCanvas.getInstance().getWidth() - 6) - 53;
        y = 59;

        if (rightIndex >= 0) {
            if (state == 9) {
                graphics.setColor( 0xffffcb1a );
                graphics.fillRect(graphicsX - 2, y, 57, 55);
                graphics.setColor( 0xfff08e0e );
                graphics.fillRect(graphicsX - 1, y + 1, 55, 53);

            } else {
                graphics.setColor( 0xff504008 );
                graphics.fillRect(graphicsX - 2, y, 57, 55);
            }

            graphics.setColor( 0xff000000 );
            graphics.fillRect(graphicsX, y + 2, 53, 51);
            graphics.setColor( 0xffa30200 );
            graphics.fillRect(graphicsX, y + 2, 53, 16);
            graphics.setColor( 0xff490400 );
            graphics.fillRect(graphicsX + 1, y + 3, 51, 14);
            BoxingCanvas.getInstance().font.drawString( graphics,
                                    boxers[rightIndex].getName(),
                                    graphicsX + 1,
                                    y + 3,
                                    Graphics.TOP | Graphics.LEFT );
            y += 4 + BoxingCanvas.getInstance().font.height;
            BoxingCanvas.getInstance().font.drawString( graphics,
                                    boxers[rightIndex].getDescription(),
                                    graphicsX + 1,
                                    y,
                                    Graphics.TOP | Graphics.LEFT );

            y = 78;
            int graphicsWidth = 0;

            BoxingCanvas.getInstance().drawFontText( graphics,
                             frameIds[0],
                             BoxingCanvas.getInstance().font,
                             graphicsX + 1 - graphicsWidth,
                             y,
                             Graphics.TOP | Graphics.LEFT );

            BoxingCanvas.getInstance().font.drawString( graphics,
                                    Integer.toString( boxers[rightIndex].power ),
                                    graphicsX + 53 - 1,
                                    y,
                                    Graphics.TOP | Graphics.RIGHT );

            y += 7;

            BoxingCanvas.getInstance().drawFontText( graphics,
                             frameIds[1],
                             BoxingCanvas.getInstance().font,
                             graphicsX + 1 - graphicsWidth,
                             y,
                             Graphics.TOP | Graphics.LEFT );

            BoxingCanvas.getInstance().font.drawString( graphics,
                                    Integer.toString( boxers[rightIndex].speed ),
                                    graphicsX + 53 - 1,
                                    y,
                                    Graphics.TOP | Graphics.RIGHT );

            y += 7;

            BoxingCanvas.getInstance().drawFontText( graphics,
                             frameIds[2],
                             BoxingCanvas.getInstance().font,
                             graphicsX + 1 - graphicsWidth,
                             y,
                             Graphics.TOP | Graphics.LEFT );

            BoxingCanvas.getInstance().font.drawString( graphics,
                                    Integer.toString( boxers[rightIndex].stamina ),
                                    graphicsX + 53 - 1,
                                    y,
                                    Graphics.TOP | Graphics.RIGHT );

            y += 7;

            BoxingCanvas.getInstance().drawFontText( graphics,
                             frameIds[3],
                             BoxingCanvas.getInstance().font,
                             graphicsX + 1 - graphicsWidth,
                             y,
                             Graphics.TOP | Graphics.LEFT );

            BoxingCanvas.getInstance().font.drawString( graphics,
                                    Integer.toString( boxers[rightIndex].defense ),
                                    graphicsX + 53 - 1,
                                    y,
                                    Graphics.TOP | Graphics.RIGHT );

            y += 7;

            BoxingCanvas.getInstance().drawFontText( graphics,
                             frameIds[4],
                             BoxingCanvas.getInstance().font,
                             graphicsX + 1 - graphicsWidth,
                             y,
                             Graphics.TOP | Graphics.LEFT );

            BoxingCanvas.getInstance().font.drawString( graphics,
                                    Integer.toString( boxers[rightIndex].agility ),
                                    graphicsX + 53 - 1,
                                    y,
                                    Graphics.TOP | Graphics.RIGHT );

            if( rightSprite == null ) {
                BoxingCanvas.getInstance().font.drawString( graphics,
                                        BoxingCanvas.getText( 24 ),
                                        BoxingCanvas.getInstance().getWidth() - 7,
                                        30,
                                        Graphics.TOP | Graphics.RIGHT );
            }
        }

        if (pushState == 7) {
            BoxingCanvas.getInstance().font.drawString( graphics,
                                    BoxingCanvas.getText( 122 ),
                                    BoxingCanvas.getInstance().getWidth() >> 1,
                                    3,
                                    Graphics.TOP |
                                    Graphics.HCENTER );
        } else if (pushState == 9) {
            BoxingCanvas.getInstance().font.drawString( graphics,
                                    BoxingCanvas.getText( 123 ),
                                    BoxingCanvas.getInstance().getWidth() >> 1,
                                    3,
                                    Graphics.TOP |
                                    Graphics.HCENTER );
        }

        BoxingCanvas.images.draw( graphics,
                            leftCursorMoved ?13  : 14,
                            0,
                            (state == 7 ? 6 : graphicsX) - 2,
                            86 );
    BoxingCanvas.images.draw( graphics,
                            rightCursorMoved ? 15 : 16,
                            0,
                            (state == 7 ? 6 : graphicsX) + 53 + 2,
                            86 );
        leftCursorMoved = false;
        rightCursorMoved = false;
    }
private void updateBoxerPose(long deltaTime, int boxerIndex, Actor ac, byte stance){

      
        if( boxerIndex >= 0 && ac != null) {
            if (stance == 1) {
               
                if(ac != null && cooldown < 0 && ac.animation == 1){
                      int rand=BoxingCanvas.random.nextInt(4) % 4;
                      // Random idle animation; index 3 plays nothing
                      short[] animations = {4, 4, 46};
                      if(rand>=0&&rand<3){
                        ac.setAnimation(animations[rand]);
                      }
                      cooldown=2000;
                     }
                    else
                    {
                        cooldown-= deltaTime;
                        
                    }

            } else if (stance == 2) {
                    
                    if(ac != null && ac.animation != 0){
                     ac.setAnimation(0);
                    }

            } else if (stance != 0) {
                System.err.println("invalid boxer mode passed to " +
                                   "updateBoxerSelect()");
            }
            ac.update(deltaTime);
        }

    }
    /**
     * Called periodically when the state of the screen needs to be repainted, 
     * paint an image of the current state to the Graphics object.
     *
     * @param g the Graphics object to be used for rendering the screen
     */
    public final void paint(Graphics g) {
        if (!ready || suspended) {
            return;
        }
        switch (state) {
            case 0:
            case 16:
                drawTitle(g);
                break;
            case 7:
            case 9:
                drawBoxers(g);
                break;
            case 17:
                drawSelectScreen(g);
                break;
        }
        if (state != 0) {
            BoxingCanvas.getInstance().drawSoftKeys( g );
        }
    }

    /**
     * Handles a key event for the current state of the screen.
     */
    public final void handleKey(int type, int key) {
        if (!ready || suspended) {
            return;
        }
        if (BoxingCanvas.getInstance().fadeActive) {
            return;
        }

        if (key == 64 &&
            (type & 0x60000) != 0) {
            BoxingCanvas.getInstance().clearKeys(0x60000);
            BoxingCanvas.getInstance().goBack();
            return;
        }
        switch (state) {
        case 0: {
            if ((type & 0x1000) > 0 ||
                (type & 0x20) > 0    ||
                key == 4) {
                     if(BoxingCanvas.getInstance().saveData.firstRun == true){
                        BoxingCanvas.getInstance().returnState = state;
                        transitionParam = -1;
                        transitionScreen = 7;
                        transitionTimer = 15;
                        BoxingCanvas.getInstance().startFade(0, 8, 96);
                        BoxingCanvas.getInstance().saveData.firstRun = false;
                    }else if (BoxingCanvas.getInstance().saveData.careerMode == true){
                        BoxingCanvas.getInstance().returnState = state;
                        transitionParam = -1;
                        transitionScreen = 6;
                        transitionTimer = 15;
                        BoxingCanvas.getInstance().startFade(0, 8, 96);
                    }
                    else{
                        if(BoxingCanvas.getInstance().saveData.lastRound >=0 && BoxingCanvas.getInstance().saveData.lastLeftBoxer >=0 && BoxingCanvas.getInstance().saveData.lastRightBoxer>=0 ){
                        BoxingCanvas.getInstance().boutReady = false;
                        BoxingCanvas.getInstance().bout = null;
                            System.gc();
                            BoxingCanvas.getInstance().bout = new Bout(0,
                            boxerIds[BoxingCanvas.getInstance().saveData.lastLeftBoxer],
                                    null,
                                    boxers[BoxingCanvas.getInstance().saveData.lastLeftBoxer],
                                    boxerIds[BoxingCanvas.getInstance().saveData.lastRightBoxer],
                                    null,
                                    boxers[BoxingCanvas.getInstance().saveData.lastRightBoxer],
                                    0,
                                    0,
                                    0,
                                    false, 0, 0, 6);
                          
                            transitionParam = -1;
                            transitionScreen = 1;
                            transitionTimer = 15;
                        }else {
                            transitionParam = -1;
                        transitionScreen = 7;
                            transitionTimer = 15;

                        }
                        
                        BoxingCanvas.getInstance().returnState = state;
                        BoxingCanvas.getInstance().startFade(0, 8, 96);
           			}
                    BoxingCanvas.getInstance().clearKeys(0x1020);
                     BoxingCanvas.getInstance().clearInput();

                return;
            } else if ((type & 0x80000) != 0) {
                BoxingCanvas.getInstance().shutdown();
                BoxingCanvas.getInstance().clearKeys(0x80000);
                

                BoxingCanvas.getInstance().clearInput();
                return;
            }
        }
        break;
        case 7:
        case 9: {
            boolean flag = false;


            if ((type & 0x8010) > 0 ) {
              if( state == 7 ) {
                    leftSprite = null;
                    System.gc();
                    leftIndex--;

                    if( leftIndex < 0 ) {
                        leftIndex = boxerIds.length - 1;
                    }

                    if( leftIndex == rightIndex ) {
                        leftIndex--;
                    }

                    if( leftIndex < 0 ) {
                        leftIndex = boxerIds.length - 1;
                    }
                } else if( state == 9 && !rightArmRaised ) {
                    rightSprite = null;
                    System.gc();

                    rightIndex--;

                    if( rightIndex < 0 ) {
                        rightIndex = boxerIds.length - 1;
                    }

                    if( rightIndex == leftIndex ) {
                        rightIndex--;
                    }

                    if( rightIndex < 0 ) {
                        rightIndex = boxerIds.length - 1;
                    }
                }
                flag = true;
                leftCursorMoved = true;
                BoxingCanvas.getInstance().clearKeys(0x8010);
            } else if( (type & 0x10040) > 0 ) {
                if( state == 7 ) {
                    leftSprite = null;
                    System.gc();
                    leftIndex++;

                    if( leftIndex >= boxerIds.length ) {
                        leftIndex = 0;
                    }

                    if( leftIndex == rightIndex ) {
                        leftIndex++;
                    }

                    if( leftIndex >= boxerIds.length ) {
                        leftIndex = 0;
                    }
                } else if (state == 9 && !rightArmRaised) {
                    rightSprite = null;

                    System.gc();
                    rightIndex++;

                    if (rightIndex >= boxerIds.length) {
                        rightIndex = 0;
                    }

                    if (rightIndex == leftIndex) {
                        rightIndex++;
                    }

                    if (rightIndex >= boxerIds.length) {
                        rightIndex = 0;
                    }
                }
                flag = true;
                rightCursorMoved = true;
                BoxingCanvas.getInstance().clearKeys(0x10040);
            } else if ((type & 0x1000) > 0 || (type & 0x20) > 0 || key == 4) {
                if (state == 7) {
                    if (leftIndex >= 0 && leftSprite != null) {
                        changeState(9);
                    }
                } else if (state == 9) {
                    if (rightIndex >= 0 && rightSprite != null) {
                        pendingFight = true;
                        elapsed = 0;
                        rightArmRaised = true;
                    }
                }
                    BoxingCanvas.getInstance().clearInput();

            } else if (key == 8) {
                if (state == 7) {
                    BoxingCanvas.getInstance().goBack();
                } else if (state == 9) {
                    rightArmRaised = false;
                    changeState(7);
                }
                BoxingCanvas.getInstance().clearInput();
            }
            if (flag) {
                inputDelay = 10;
            }
        }
        break;
        case 12: {
            boolean fire = (type & 0x1000) > 0 || (type & 0x20) > 0 || key == 4;
            if (menuPhase == 0 && fire) {
                BoxingCanvas.getInstance().clearInput();
                BoxingCanvas.getInstance().invalidate();
                BoxingCanvas.getInstance().shutdown();
                return;
            }
            if (key == 8 || (menuPhase == 1 && fire)) {
                changeState(returnScreen);
                BoxingCanvas.getInstance().clearInput();
                BoxingCanvas.getInstance().invalidate();
                return;
            }
            if ((type & 0x2000) > 0 || (type & 4) > 0 ||
                (type & 0x4000) > 0 || (type & 0x100) > 0) {
                menuPhase = (menuPhase + 1) % 2;
                BoxingCanvas.getInstance().invalidate();
            }
        }
        break;
        case 16: {
            if (key == 1024 || key == 8 ||
                (type & 0x1020) != 0) {
                changeState(0);
                BoxingCanvas.getInstance().clearKeys(0x1020);
                BoxingCanvas.getInstance().clearInput();
                return;
            }
        }
        break;
        case 17: {
            if ((type & 0x2004) !=  0) {
                menuSelection = ((menuSelection + menuItemCount) - 1) % menuItemCount;
                BoxingCanvas.getInstance().clearKeys(0x2004);
            }
            if( (type & 0x4100) != 0 ) {
                menuSelection = ++menuSelection % menuItemCount;
                BoxingCanvas.getInstance().clearKeys(0x4100);
            }
            if( (type & 0x1000) != 0 || key == 4) {
                BoxingCanvas.getInstance().applyMenuSelection( menuSelection );
                changeState(0);
                return;
            }
        }
        break;
        }
    }

    
   public final void changeState(int newState) {
        BoxingCanvas.images.reset();

        switch (newState) {
            case 7: {
                if (state != 9) {
                    BoxingCanvas.getInstance().bout = null;
                    System.gc();
                    leftArmAngle = 27 << 16;
                    rightArmAngle = -27 << 16;
                }
                leftArmRaised = false;
                cooldown = 2000;
                if (leftIndex < 0)
                    leftIndex = 6;
                if (rightIndex < 0)
                    rightIndex = 7;
                //-- Reset Career Mode flag
                BoxingCanvas.getInstance().saveData.careerMode = false;
                BoxingCanvas.getInstance().saveData.save();

                BoxingCanvas.getInstance().setSoftKeys(4, 64);

                break;
            }
            case 0:
                BoxingCanvas.getInstance().setSoftKeys(-1,
                                   -1);
                break;
            case 9:
                if (state == 7) {
                    leftArmRaised = true;
                    pendingFight = false;
                }
                cooldown = 2000;
                if (rightIndex < 0) {
                    rightIndex = 0;
                }
                BoxingCanvas.getInstance().setSoftKeys(4,
                                    64);
                break;
            case 15:
                if (transitionParam != -1) {
                    BoxingCanvas.getInstance().switchScreen(
                            transitionScreen,
                            transitionParam);
                } else {
                    BoxingCanvas.getInstance().switchScreen(
                            transitionScreen, -1);

                }
                return;
            case 12:
                returnScreen = state;
                menuPhase = 0;
                BoxingCanvas.getInstance().setSoftKeys(4,
                                   8);
                BoxingCanvas.textBox.setText(25,
                                   BoxingCanvas.getInstance().font,
                                   116);
                break;
                case 16: {
                    BoxingCanvas.textBox.setText( 141,
                                         BoxingCanvas.getInstance().font,
                                         116);
                    BoxingCanvas.getInstance().setSoftKeys(1024,
                                  -1);
                    break;
                }
                case 17:
                    menuSelection = 0;
                    BoxingCanvas.getInstance().setSoftKeys(4, -1);
                    break;
        }

        state = newState;
        elapsed = 0;
        BoxingCanvas.getInstance().invalidate();
        BoxingCanvas.getInstance().clearInput();
    }
}
