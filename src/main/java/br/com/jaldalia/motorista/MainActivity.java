/*
 * The launcher: Capacitor's activity that runs the web app, with EloupGpsPlugin registered so that
 * the web app's calls to EloupGps reach it.
 */
package br.com.jaldalia.motorista;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(EloupGpsPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
