package br.com.velrirex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registra os plugins nativos antes do bridge subir.
    registerPlugin(LockTaskPlugin.class);
    // BillingPlugin: ponte para o Play Billing. getProducts -> queryProductDetailsAsync,
    // purchase -> launchBillingFlow, getPurchases -> queryPurchasesAsync.
    registerPlugin(BillingPlugin.class);
    // Must stay after the registerPlugin calls, since super.onCreate starts the bridge with the
    // plugins registered so far.
    super.onCreate(savedInstanceState);
  }
}
