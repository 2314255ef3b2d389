/*
 * Common surface letting the midlet drive either canvas variant as one type.
 */
import javax.microedition.lcdui.Canvas;

public interface TBookCanvasInit
{
  public void setLight(int level);
  public void setMidlet(TBookMIDlet midlet);
  public Canvas getCanvas();
  public void setScreenMode(boolean fullscreen);
}
