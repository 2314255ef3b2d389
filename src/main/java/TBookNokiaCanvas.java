/*
 * Nokia full-screen canvas variant that hands each repaint and key press, with its mapped game
 * action, to the attached midlet and sets the screen backlight through the Nokia device API.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TBookNokiaCanvas extends FullCanvas implements TBookCanvasInit
{

private TBookMIDlet midlet = null;

public TBookNokiaCanvas()
{}

public void setMidlet(TBookMIDlet midlet)
{
  this.midlet = midlet;
}


protected void paint(Graphics g)
{
  if(midlet != null)
  {
    midlet.paint(g);
  }
}

public void keyPressed(int keyCode)
{
  if(midlet != null)
  {
    midlet.keyPressed(keyCode, getGameAction(keyCode));
  }
}

public void setLight(int level)
{
  DeviceControl.setLights(0, level);//target=0(screen), level 0-100 percent
}
/**
 * Left empty: this class extends FullCanvas and does not switch screen modes.
 */
public void setScreenMode(boolean fullscreen)
{
}

public Canvas getCanvas()
{
  return this;
}

}
