// Stand-in for the Nokia UI API's DeviceControl, which Nokia phones carry and no registry serves.
// Only what mjBookReader uses: setLights keeps the level of each light and prints a line when it changes.
package com.nokia.mid.ui;

public class DeviceControl
{

private static int[] levels = {-1, -1};

private DeviceControl()
{
}

public static void setLights(int num, int level)
{
  if(levels[num] != level)
  {
    levels[num] = level;
    System.out.println("DeviceControl: light " + num + " at " + level + "%");
  }
}

}
