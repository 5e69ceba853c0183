package base;

import android.support.v7.app.AppCompatActivity;

/** The screens' common base: the support action bar comes from AppCompatActivity. */
public class BaseActivity extends AppCompatActivity {
}
