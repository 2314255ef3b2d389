// Stand-in for the Nokia UI API's FullCanvas, which Nokia phones carry and no registry serves.
// Only what mjBookReader uses: a Canvas that fills the whole screen from its constructor.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{

protected FullCanvas()
{
  setFullScreenMode(true);
}

}
