package pt.iservices.fotobenfica;

import android.app.Activity;

/** The store screen that the store button opens; empty so far. */
public class StoreActivity extends Activity {
}
