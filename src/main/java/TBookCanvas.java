/*
 * Plain MIDP canvas that hands each repaint and key press, with its mapped game action, to the
 * attached midlet; until setMidlet supplies one, both are ignored.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TBookCanvas extends Canvas implements TBookCanvasInit
{

private TBookMIDlet midlet = null;

public TBookCanvas()
{
}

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

/**
 * Backlight control has no effect on this canvas.
 */
public void setLight(int level){}

public Canvas getCanvas()
{
  return this;
}

public void setScreenMode(boolean fullscreen)
{
  setFullScreenMode(fullscreen);
}

}
