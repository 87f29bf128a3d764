package pt.iservices.fotobenfica;

import android.app.Activity;

/** The login screen that logout opens; empty so far. */
public class LogInActivity extends Activity {
}
