/*
 * Screen that shows and edits two grid settings kept by the GridPreferences singleton: whether the
 * grid is shown, and whether it is black or white. onCreate reads the current values into a switch
 * and a radio group. It then attaches listeners that write each user change straight back, so
 * there is no separate save step. Each group of view lookups is null-checked, and a missing view
 * only skips its own section. The action-bar up arrow finishes the activity.
 */
package cz.alvidor.fit.lagodali.xstitch.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.utils.GridPreferences;

/**
 * Activity for embroidery grid settings (visibility &amp; colour).
 */
public class GridSettingsActivity extends AppCompatActivity
{
    /**
     * A public method to start GridSettingsActivity.
     *
     * @param activity Activity from which the GridSettingsActivity is started
     */
    public static void start(Activity activity)
    {
        // Explicit intent with no extras; this screen reads all of its state from GridPreferences.
        Intent gridSettingsIntent = new Intent(activity, GridSettingsActivity.class);
        activity.startActivity(gridSettingsIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_grid_settings);
        // getSupportActionBar is used without a null check, so the activity's theme must supply an
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // do not show the default action bar shadow - this is solved by the parent element (AppBarLayout)
        getSupportActionBar().setElevation(0);
        setTitle(getResources().getString(R.string.action_grid_settings));

        //SWITCH
        SwitchCompat gridEnableSwitch = (SwitchCompat) findViewById(R.id.gridEnable);
        if (gridEnableSwitch != null)
        {
            // The stored value is applied before the listener is attached, so showing it does not
            // write it back again.
            gridEnableSwitch.setChecked(GridPreferences.getInstance().isShowGrid());
            gridEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    GridPreferences.getInstance().setShowGrid(isChecked);
                }
            });
        }

        //GRID COLOR PICKER
        RadioGroup gridColorsRadioGroup = (RadioGroup) findViewById(R.id.gridColors);
        RadioButton gridColorBlackRadioButton = (RadioButton) findViewById(R.id.gridColorBlack);
        RadioButton gridColorWhiteRadioButton = (RadioButton) findViewById(R.id.gridColorWhite);

        if (gridColorsRadioGroup != null && gridColorBlackRadioButton != null && gridColorWhiteRadioButton != null)
        {
            // grid colour: 1 = black, 2 = white
            switch (GridPreferences.getInstance().getGridColor())
            {
                // A stored value matching neither constant falls through the switch and leaves
                // both buttons as the layout defines them.
                case GridPreferences.GRID_COLOR_BLACK:
                    gridColorBlackRadioButton.setChecked(true);
                    gridColorWhiteRadioButton.setChecked(false);
                    break;
                case GridPreferences.GRID_COLOR_WHITE:
                    gridColorBlackRadioButton.setChecked(false);
                    gridColorWhiteRadioButton.setChecked(true);
                    break;
            }

            // This listener is also attached only after the initial check state is set, so
            // restoring the saved colour does not re-save it.
            gridColorsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    int selectedGridColor;
                    switch (checkedId)
                    {
                        case R.id.gridColorBlack:
                            selectedGridColor = GridPreferences.GRID_COLOR_BLACK;
                            break;
                        case R.id.gridColorWhite:
                            selectedGridColor = GridPreferences.GRID_COLOR_WHITE;
                            break;
                        // Covers any other id, including the -1 that RadioGroup reports when no
                        // button is checked, and maps it to black.
                        default:
                            selectedGridColor = GridPreferences.GRID_COLOR_BLACK;
                    }

                    // selected checked radio button is persisted in the SharedPreferences
                    GridPreferences.getInstance().setGridColor(selectedGridColor);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handles the behaviour of the back button in the ActionBar
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up only closes this screen and returns to whichever activity started it.
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
