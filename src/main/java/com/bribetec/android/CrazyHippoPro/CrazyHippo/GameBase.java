/*
 * Renders a game frame through the abstract drawFrame, either straight onto the view canvas or
 * into one shared static back buffer. When it uses the buffer, it then draws that buffer onto the
 * canvas, optionally scaled to the display. Static fields hold rendering settings shared by every
 * instance. The constructor picks a design size from the display height and sizes the buffer. Key
 * and touch handlers are created lazily on the first event. They are chosen by SDK level and by a
 * pointer count read through reflection from a cGame class in the same package. Thin wrappers
 * cover sharing, screenshots and purchases.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Method;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public abstract class GameBase extends Screen
{

    /**
     * Cached reflective handle to cGame.SetAndroidCanvas. It stays null when the lookup failed,
     * and later frames then skip the hook.
     */
    private Method canvasHook = null;
    /**
     * Set before the lookup, so a failed lookup is never retried.
     */
    private boolean canvasHookTried = false;
    boolean hasFocus = false;
    KeyHandler keyHandler;
    TouchHandler pointerHandler;
    /**
     * -1 means no size has been cached yet; getWidth and getHeight then defer to Screen.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    public static boolean useBackBuffer = true;
    public static boolean overlayEnabled = false;
    public static String label = "";
    public static int pointerCount = 1;
    public static boolean canvasHookEnabled = true;
    /**
     * Factors applied to the back buffer blit in onDraw when scaled is true. Auto-scaling
     * overwrites them with display size divided by design size.
     */
    public static float scaleX = 1.0F, scaleY = 1.0F;
    private static boolean scaled = false;
    /**
     * Makes auto-scaling measure the display only once per process, on the first scaled frame.
     */
    private static boolean scaleMeasured = false;
    private static boolean autoScale = false;
    public static float designWidth = 800F;
    public static float designHeight = 480F;
    /**
     * Canvas offset at which the back buffer bitmap is drawn.
     */
    static int bufferX = 0;
    static int bufferY = 0;
    private static int bufferWidth = 0;
    private static int bufferHeight = 0;
    /**
     * When true, updateSize sizes a new buffer to bufferWidth by bufferHeight instead of the view
     * size.
     */
    private static boolean fixedBuffer = false;
    /**
     * Static, so every instance draws into and resizes the same buffer.
     */
    private static BackBuffer backBuffer = null;
    /**
     * A null paint makes drawBitmap blit without bitmap filtering.
     */
    private static Paint bufferPaint = null;
    static int exitCode = -7;
    static boolean otherKeysEnabled = true;

    public GameBase()
    {
        // With no Context set, the design size keeps its defaults and only updateSize runs.
        Context context = AppContext.getContext();
        if(context != null)
        {
            WindowManager windowmanager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if(windowmanager != null)
            {
                Display display = windowmanager.getDefaultDisplay();
                if(display != null)
                    chooseDesignSize(display.getWidth(), display.getHeight());
            }
        }
        updateSize();
    }

    public static void chooseDesignSize(int width, int height)
    {
        // Only the height decides; the width is ignored. For example, height 720 gives 320x480,
        // 800 gives 480x800, and 320 gives 240x320.
        if(height >= 800)
            setDesignSize(480F, 800F);
        else
        if(height < 800 && height >= 480)
            setDesignSize(320F, 480F);
        else
            setDesignSize(240F, 320F);
    }

    private void drawOverlay(Painter painter)
    {
        if(pointerHandler != null)
            pointerHandler.draw(painter);
    }

    public boolean ExitGameTips()
    {
        return true;
    }

    public int GetMoneyPointers()
    {
        AppContext.getContext();
        return 0;
    }

    public int GetSensorValue()
    {
        // Scales by 1000 and truncates, so a sensor value of 0.4567 is returned as 456.
        return (int)(AppDescriptor.sensorValue*1000F);
    }

    public boolean ScreenShot()
    {
        AppDescriptor.takeScreenShot();
        return true;
    }

    public boolean ShareGame()
    {
        Context context = AppContext.getContext();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, "\ufffd\ufffd\ufffd\ufffd");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/com.bribetec.CrazyHippo/crazy_hippo.png")));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ((Activity)context).startActivity(Intent.createChooser(intent, "\ufffd\ufffd\ufffd\ufffd"));
        return true;
    }

    public boolean ShowMoneyAd()
    {
        AppContext.getContext();
        return true;
    }

    public boolean SpendMoneyPointers(int points)
    {
        AppContext.getContext();
        return false;
    }

    public boolean ZhiFuMoneyAd(int amount)
    {
        return false;
    }

    // Hands the canvas to cGame.SetAndroidCanvas; the method is looked up by reflection only once.
    public void bindCanvas(Canvas canvas)
    {
        if(!canvasHookEnabled)
            return;
        // The first call looks up a method taking the runtime class of that first canvas, and
        // invokes it on a null receiver, so the method must be static. Any failure is swallowed
        // and leaves canvasHook null.
        if(!canvasHookTried)
        {
            canvasHookTried = true;
            try
            {
                Class ownClass = getClass();
                String packageName = ownClass.getPackage().getName();
                String gameClassName = packageName + ".cGame";
                Class gameClass = Class.forName(gameClassName);
                Class canvasClass = canvas.getClass();
                canvasHook = gameClass.getDeclaredMethod("SetAndroidCanvas", new Class[] {
                    canvasClass
                });
                if(!canvasHook.isAccessible())
                    canvasHook.setAccessible(true);
                canvasHook.invoke(null, canvas);
            }
            catch(Exception exception) { }
        } else if(canvasHook != null)
            try
            {
                // Reuses the cached method; exceptions from the game side are swallowed so drawing
                // continues.
                canvasHook.invoke(null, canvas);
            }
            catch(Exception exception) { }
    }

    public boolean CM_isSoundOpen()
    {
        return false;
    }

    public boolean canPay()
    {
        return isPaymentEnabled(null);
    }

    public boolean canPayByDefault()
    {
        return onCommand(null, 0);
    }

    // The pointer count comes from cGame.Pointer_GetNumPointers; any failure falls back to one pointer.
    public TouchHandler createPointerHandler()
    {
        Method setPointerMethod = null;
        try
        {
            Class gameClass = getClass();
            // With the hook enabled, both pointer methods are looked up on cGame; otherwise they
            // are looked up on this object's own class.
            if(canvasHookEnabled)
            {
                Class ownClass = getClass();
                gameClass = Class.forName(ownClass.getPackage().getName() + ".cGame");
            }
            Method countMethod = gameClass.getDeclaredMethod("Pointer_GetNumPointers", new Class[0]);
            if(!countMethod.isAccessible())
                countMethod.setAccessible(true);
            Class parameterTypes[] = new Class[1];
            parameterTypes[0] = Integer.TYPE;
            setPointerMethod = gameClass.getDeclaredMethod("Pointer_SetCurrentPointer", parameterTypes);
            if(!setPointerMethod.isAccessible())
                setPointerMethod.setAccessible(true);
            // Both methods must be found before the count is read. Any exception resets the count
            // to 1, which forces the single-touch handler below.
            pointerCount = ((Integer)countMethod.invoke(this, new Object[0])).intValue();
        }
        catch(Exception exception)
        {
            pointerCount = 1;
        }
        // Picks a handler by pointer support and SDK level. One pointer, no setter, or SDK below 5
        // gives single touch; SDK 5 to 7 gives the Eclair handler; SDK 8 and above gives the
        // multi-touch handler.
        if(pointerCount == 1 || setPointerMethod == null)
            return new SingleTouchHandler(this);
        // Build.VERSION.SDK is the SDK level as a string, hence the parse.
        int sdk = Integer.parseInt(Build.VERSION.SDK);
        if(sdk < 5)
            return new SingleTouchHandler(this);
        if(sdk < 8)
            return new EclairTouchHandler(this, setPointerMethod);
        else
            return new MultiTouchHandler(this, setPointerMethod);
    }

    protected abstract void drawFrame(Painter painter);

    public KeyHandler createKeyHandler()
    {
        // SDK levels below 5 get the default handler; later levels get the tracking handler.
        int sdk = Integer.parseInt(Build.VERSION.SDK);
        if(sdk < 5)
            return new DefaultKeyHandler(this);
        else
            return new TrackingKeyHandler(this);
    }

    public final void requestRedraw()
    {
        // postInvalidate may be called from any thread; Android schedules onDraw on the UI thread.
        postInvalidate();
    }

    public static void setAutoScale(boolean scaleEnabled, boolean autoScaleEnabled)
    {
        // Unlike setScale, this can also turn scaling off.
        scaled = scaleEnabled;
        autoScale = autoScaleEnabled;
    }

    public static void setBitmapFilter(boolean filter)
    {
        if(filter)
        {
            // Keeps an existing filtering Paint instead of creating a new one each call.
            if(bufferPaint == null)
            {
                bufferPaint = new Paint();
                bufferPaint.setFilterBitmap(true);
            }
        } else
        {
            bufferPaint = null;
        }
    }

    public static void setDesignSize(float width, float height)
    {
        designWidth = width;
        designHeight = height;
    }

    public static void setExitCode(int code)
    {
        exitCode = code;
    }

    public static void setScale(float x, float y)
    {
        scaleX = x;
        scaleY = y;
        // Scaling is only ever switched on here; passing 1,1 leaves scaled unchanged.
        if(scaleX != 1.0F || scaleY != 1.0F)
            scaled = true;
    }

    public static void setOtherKeysEnabled(boolean on)
    {
        otherKeysEnabled = on;
    }

    public final void sleepFrame()
    {
        try
        {
            // Fixed 15 ms pause; an interrupt just ends the sleep early.
            Thread.sleep(15L);
        }
        catch(Exception exception) { }
    }

    protected boolean onCommand(String command, int value)
    {
        return false;
    }

    protected void onKeyRepeat(int keyCode)
    {
    }

    protected void onKeyDownCode(int keyCode)
    {
    }

    protected void onKeyUpCode(int keyCode)
    {
    }

    @Override
    public boolean onKeyEvent(KeyEvent event)
    {
        // Created on the first key event, so the SDK check runs once per instance.
        if(keyHandler == null)
            keyHandler = createKeyHandler();
        return keyHandler.onKeyEvent(event);
    }

    protected void onPointerDown(int x, int y)
    {
    }

    protected void onPointerMove(int x, int y)
    {
    }

    protected void onPointerUp(int x, int y)
    {
    }

    @Override
    public void onSizeChange(int width, int height)
    {
        updateSize();
        // Subclasses receive the design size, truncated to int, not the actual view size.
        sizeChanged((int)designWidth, (int)designHeight);
    }

    protected boolean isPaymentEnabled(String code)
    {
        return true;
    }

    @Override
    protected void sizeChanged(int width, int height)
    {
    }

    public boolean onTap(float x, float y)
    {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionevent)
    {
        // Created lazily because the reflective pointer lookup needs the concrete game class in
        // place.
        if(pointerHandler == null)
            pointerHandler = createPointerHandler();
        return pointerHandler.onTouchEvent(motionevent);
    }

    public boolean purchase(boolean primary, boolean secondary, String code)
    {
        Context context = AppContext.getContext();
        // The stored Context serves both as the context and as the purchase listener, so it must
        // implement OnPurchaseListener.
        Purchase.getInstance().order(context, code, (OnPurchaseListener)context);
        return true;
    }

    public void onPauseChanged(boolean paused)
    {
    }

    @Override
    public int getHeight()
    {
        return viewHeight == -1 ? super.getHeight() : viewHeight;
    }

    @Override
    public int getWidth()
    {
        return viewWidth == -1 ? super.getWidth() : viewWidth;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // A suspended frame also skips the pending ScreenManager task below.
        if(AppDescriptor.drawingSuspended)
            return;
        if(!useBackBuffer)
        {
            bindCanvas(canvas);
            if(overlayEnabled)
            {
                Painter screenPainter = new Painter(canvas);
                drawFrame(screenPainter);
                drawOverlay(screenPainter);
            } else
            {
                drawFrame(new Painter(canvas));
            }
        } else
        {
            // The frame is drawn into the buffer's own canvas, so the hook sees that canvas and
            // not the screen one.
            Painter painter = backBuffer.getPainter();
            bindCanvas(painter.canvas);
            drawFrame(painter);
            if(scaled)
            {
                // Measured once. For example, a 1280 wide display with a design width of 480 gives
                // scaleX of about 2.67.
                if(autoScale && !scaleMeasured)
                {
                    Context context = AppContext.getContext();
                    if(context != null)
                    {
                        WindowManager windowmanager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                        if(windowmanager != null)
                        {
                            Display display = windowmanager.getDefaultDisplay();
                            if(display != null)
                            {
                                scaleX = (float)display.getWidth() / designWidth;
                                scaleY = (float)display.getHeight() / designHeight;
                                scaleMeasured = true;
                            }
                        }
                    }
                }
                // The save and the restore below keep the scale from leaking into later drawing on
                // this canvas.
                canvas.save();
                canvas.scale(scaleX, scaleY);
            }
            // The overlay goes into the buffer after the frame, so it is scaled and offset
            // together with the game image.
            if(overlayEnabled)
                drawOverlay(painter);
            canvas.drawBitmap(backBuffer.bitmap, bufferX, bufferY, bufferPaint);
            if(scaled)
                canvas.restore();
            // Resets the buffer clip after the blit so the next frame starts with the whole buffer
            // drawable.
            painter.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        }
        // When no game loop runs, each drawn frame drives the pending ScreenManager task instead.
        if(!ScreenManager.gameLoopEnabled && ScreenManager.pendingTask != null)
            ScreenManager.pendingTask.run();
    }

    protected void onFocusGained()
    {
    }

    protected void onFocusLost()
    {
    }

    @Override
    public void onWindowFocusChanged(boolean flag)
    {
        // Ignores repeated notifications of the same state.
        if(hasFocus == flag)
            return;
        if(flag)
        {
            onFocusGained();
            // focusLost is shared through AppDescriptor, so onFocusLost runs once per loss even
            // across repeated false events.
            AppDescriptor.focusLost = false;
            // Forces a redraw so the frame reappears after focus returns.
            postInvalidate();
        } else
        if(!AppDescriptor.focusLost)
        {
            AppDescriptor.focusLost = true;
            onFocusLost();
        }
        hasFocus = flag;
    }

    private void updateSize()
    {
        Context context = AppContext.getContext();
        if(context != null)
        {
            WindowManager windowmanager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if(windowmanager != null)
            {
                Display display = windowmanager.getDefaultDisplay();
                if(display != null)
                {
                    // Copies the Screen's current size, not the size cached here.
                    viewWidth = super.getWidth();
                    // Without a Context or display the cached size is left unchanged.
                    viewHeight = super.getHeight();
                }
            }
        }
        // The buffer is rebuilt only when it is missing or its size differs from the cached view
        // size.
        if(useBackBuffer && (backBuffer == null || viewWidth != backBuffer.getWidth() || viewHeight != backBuffer.getHeight()))
            if(viewWidth > 0 && viewHeight > 0)
            {
                if(backBuffer != null)
                {
                    // The old bitmap is recycled before the buffer is replaced, which frees its
                    // pixels at once.
                    backBuffer.bitmap.recycle();
                    backBuffer.bitmap = null;
                    backBuffer = null;
                }
                if(fixedBuffer)
                    backBuffer = BackBuffer.create(bufferWidth, bufferHeight);
                else
                    backBuffer = BackBuffer.create(viewWidth, viewHeight);
            } else
            if(backBuffer == null)
            {
                // With no usable size and no buffer yet, back buffering is switched off for every
                // instance, since the flag is static.
                useBackBuffer = false;
            }
    }
}
