/*
 * In Italian, the right soft key on the bundle menu must make MicroEmulator's current MIDlet
 * differ from the game within 5 s.
 */
package com.cyreria.modules;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.cyreria.Phone;
import com.cyreria.core.GameMidlet;

public class LeaveTest
{
  @Test
  public void theRightSoftKeyInTheBundleMenuEndsTheProgram() throws Exception
  {
    Phone.start("it-IT");
    Phone.press(-7);
    Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance, 5000);
  }
}
