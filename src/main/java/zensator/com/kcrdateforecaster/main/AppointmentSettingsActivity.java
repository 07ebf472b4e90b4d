/*
 * Drives the screen for creating, editing and deleting one appointment. The appointment is stored
 * as a Notification row in the local database, with an optional local alarm and an optional
 * server-side mail notification. onCreate reads the launching intent: the "isedit" flag picks
 * which buttons show, a Notification parcelable fills the form and becomes actualNotification, and
 * a "todays_date" array sets the year, month and day fields. The create and edit handlers build a
 * fresh Notification from the form through getActualNotification, then save it, schedule or cancel
 * the alarm and call the server through createNotification or deleteNotification. The success and
 * error callbacks of those calls finish the flow, either with a result on the launching intent or
 * through close().
 */
package zensator.com.kcrdateforecaster.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.squareup.okhttp.ResponseBody;

import java.util.Calendar;
import java.util.concurrent.Callable;

import me.drakeet.materialdialog.MaterialDialog;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

import zensator.com.kcrdateforecaster.R;
import zensator.com.kcrdateforecaster.additional.Static;
import zensator.com.kcrdateforecaster.alarm.AlarmManagerBroadcastReceiver;
import zensator.com.kcrdateforecaster.model.Notification;
import zensator.com.kcrdateforecaster.network.ApiInterface;
import zensator.com.kcrdateforecaster.network.ApiServices;
import zensator.com.kcrdateforecaster.sql.DatabaseManager;

/**
 * Also serves as the touch listener for the root layout, so that a tap outside a focused text
 * field takes focus away from it.
 */
public class AppointmentSettingsActivity extends Activity implements View.OnTouchListener
{

    @Override
    public void onBackPressed()
    {
        // Finishes without setting a result and slides the opposite way to close(), which uses
        // slide_in_right and slide_out_left.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Shared Retrofit API taken from Static in onCreate and passed to createNotification and
     * deleteNotification.
     */
    ApiInterface service;
    /**
     * Kept so the Retrofit callbacks can build MaterialDialog instances against this activity.
     */
    Context context;
    /**
     * Created once in onCreate; the add, edit and delete alarm wrappers skip silently while it is
     * null.
     */
    private AlarmManagerBroadcastReceiver alarm;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_settings);
        context=this;
        alarm=new AlarmManagerBroadcastReceiver();
        service= Static.getApiInterface();
        add_your_comment_edit_text=(EditText)findViewById(R.id.add_your_comment_edit_text);
        add_your_comment_ImageCont=(RelativeLayout)findViewById(R.id.add_your_comment_ImageCont);
        add_your_comment_image=(ImageView)findViewById(R.id.add_your_comment_image);
        // The last argument selects the hint the field gets back when it loses focus: 0 for
        // comment, 1 for doctor, 2 for trial.
        setOnClickListener(add_your_comment_edit_text, add_your_comment_ImageCont, add_your_comment_image, 0);

        add_your_doctor_edit_text=(EditText)findViewById(R.id.add_your_doctor_edit_text);
        add_your_doctor_ImageCont=(RelativeLayout)findViewById(R.id.add_your_doctor_ImageCont);
        add_your_doctor_image=(ImageView)findViewById(R.id.add_your_doctor_image);
        setOnClickListener(add_your_doctor_edit_text, add_your_doctor_ImageCont, add_your_doctor_image, 1);

        add_your_trial_edit_text=(EditText)findViewById(R.id.add_your_trial_edit_text);
        add_your_trial_ImageCont=(RelativeLayout)findViewById(R.id.add_your_trial_ImageCont);
        add_your_trial_image=(ImageView)findViewById(R.id.add_your_trial_image);
        setOnClickListener(add_your_trial_edit_text, add_your_trial_ImageCont, add_your_trial_image, 2);

        mainCont=(LinearLayout) findViewById(R.id.mainCont);
        // Touches on the root container run onTouch, which takes focus from whichever field is
        // focused when the tap lands outside it.
        mainCont.setOnTouchListener(this);

        send_email_cont=(LinearLayout) findViewById(R.id.send_email_cont);
        // Email controls depend on a saved "email_edit_text" preference: with an empty value the
        // container is dimmed to half opacity and disabled, and the mail toggle below is disabled
        // too.
        send_email_cont.setAlpha(Static.getFromSharedPreferences(this, "email_edit_text", "").length()==0?0.5f:1f);
        send_email_cont.setEnabled(Static.getFromSharedPreferences(this,"email_edit_text","").length()!=0);

        send_me_alert_toggle=(ToggleButton) findViewById(R.id.send_me_alert_toggle);
        System.out.println("fff "+Static.getFromSharedPreferences(this, "send_me_alert_toggle", false));
        // The alert toggle starts from the saved preference; an incoming Notification overrides it
        // below.
        send_me_alert_toggle.setChecked(Static.getFromSharedPreferences(this,"send_me_alert_toggle",false));

        send_me_mail_toggle=(ToggleButton) findViewById(R.id.send_me_mail_toggle);
        send_me_mail_toggle.setEnabled(Static.getFromSharedPreferences(this,"email_edit_text","").length()!=0);

        confirmAppointmentEditButton= (Button) findViewById(R.id.confirmAppointmentEditButton);
        deleteAppointmentEditButton= (Button) findViewById(R.id.deleteAppointmentEditButton);
        confirmAppointmentButton= (Button) findViewById(R.id.confirmAppointmentButton);
        dateTextView= (TextView) findViewById(R.id.dateTextView);
        
        // When extras are missing or "isedit" is false, only the create button shows; when it is
        // true, the edit and delete buttons show instead.
        confirmAppointmentEditButton.setVisibility(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("isedit") ? View.VISIBLE : View.GONE);
        deleteAppointmentEditButton.setVisibility(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("isedit") ? View.VISIBLE : View.GONE);
        confirmAppointmentButton.setVisibility(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("isedit") ? View.GONE : View.VISIBLE);

        // Edit mode: the parcelable becomes actualNotification, which EditAppointment compares
        // against and DeleteAppointment removes. Its fields fill the form and the year, month and
        // day used for the rebuilt notification.
        if(getIntent().getExtras() != null&&getIntent().getExtras().getParcelable("zensator.com.kcrdateforecaster.model.Notification") != null)
        {
            Notification notification=getIntent().getExtras().getParcelable("zensator.com.kcrdateforecaster.model.Notification");
            System.out.println("fff test ");
            actualNotification=notification;
            actualNotification.setDate(actualNotification,this);
            add_your_comment_edit_text.setText(notification.getComment()!=null?notification.getComment():"");
            add_your_doctor_edit_text.setText(notification.getDoctor()!=null?notification.getDoctor():"");
            add_your_trial_edit_text.setText(notification.getTrial()!=null?notification.getTrial():"");
            
            send_me_alert_toggle.setChecked(notification.isSendAlert());
            send_me_mail_toggle.setChecked(notification.isSendMail());
            year=notification.getYear();
            month=notification.getMonth();
            day=notification.getDay();
            dateTextView.setText(Static.getFormatedTime(year, month, day, 0, 0, 0, 0, this));
        }

        // Runs after the Notification block, so when both extras are present the array's year,
        // month and day (indices 0, 1 and 2) win over the notification's.
        if(getIntent().getExtras() != null&&getIntent().getExtras().getIntArray("todays_date") != null)
        {
            int[] date=getIntent().getExtras().getIntArray("todays_date");
            if(date != null)
            {
                dateTextView.setText(Static.getFormatedTime(date[0], date[1], date[2], 0, 0, 0, 0, this));
                year=date[0];
                month=date[1];
                day=date[2];
                System.out.println("fff test 2");
            }
        }
        
        
    }
    RelativeLayout add_your_comment_ImageCont,add_your_doctor_ImageCont,add_your_trial_ImageCont;
    /**
     * Of these three input fields, validateEditText requires only the doctor field.
     */
    EditText add_your_comment_edit_text,add_your_doctor_edit_text,add_your_trial_edit_text;
    ImageView add_your_comment_image,add_your_doctor_image,add_your_trial_image;

    /**
     * Wires one field with its container and icon. A tap on the container toggles focus: if the
     * field is focused, focus is cleared and the keyboard hidden; otherwise focus is requested and
     * the keyboard forced open. Focus changes swap the icon between plus and minus and clear or
     * restore the hint chosen by TYPE; a TYPE other than 0, 1 or 2 leaves the hint unchanged.
     */
    private void setOnClickListener(final EditText editText, RelativeLayout relativeLayout, final ImageView imageView, final int TYPE)
    {

        relativeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(editText.isFocused())
                {
                    editText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }else
                {
                    editText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });

        editText.setOnFocusChangeListener(new EditText.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus==false)
                {
                    // Clears the "required" error that validateEditText may have set, so it does
                    // not linger after the user leaves the field.
                    editText.setError(null);
                    imageView.setImageResource(R.drawable.grey_plus_button);
                    if(TYPE == 0)
                    {
                        editText.setHint(getResources().getString(R.string.add_your_comment));
                        
                    }else if(TYPE == 1)
                    {
                        editText.setHint(getResources().getString(R.string.add_your_doctor));
                    }else if(TYPE == 2)
                    {
                        editText.setHint(getResources().getString(R.string.add_your_trial));
                    }
                    
                }else
                {
                    // While the field is focused, the icon shows minus and the hint is blanked for
                    // every TYPE.
                    imageView.setImageResource(R.drawable.minus_button);
                    if(TYPE == 0)
                    {
                        editText.setHint("");
                        
                    }else if(TYPE == 1)
                    {
                        editText.setHint("");
                    }else if(TYPE == 2)
                    {
                        editText.setHint("");
                    }
                }
            }
        });
    }

    LinearLayout mainCont,send_email_cont;
    ToggleButton send_me_alert_toggle,send_me_mail_toggle;
    TextView dateTextView;

    /**
     * Public with a View parameter, matching the signature of a layout onClick handler; it only
     * delegates to onBackPressed.
     */
    public void GoBack(View view)
    {
        onBackPressed();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            checkFocusable(add_your_comment_edit_text, v, event);
            checkFocusable(add_your_doctor_edit_text, v, event);
            checkFocusable(add_your_trial_edit_text, v, event);
        }
        return false;
    }

    /**
     * Both sides use screen coordinates: getGlobalVisibleRect gives the field's visible bounds on
     * screen, and getRawX/getRawY give the touch on screen. A tap outside clears focus, which
     * fires the focus listener from setOnClickListener to restore the icon and hint, and then
     * hides the keyboard.
     */
    private void checkFocusable(EditText editText,View v,MotionEvent event)
    {
        if (editText.isFocused())
        {
            Rect outRect = new Rect();
            editText.getGlobalVisibleRect(outRect);
            if (!outRect.contains((int) event.getRawX(), (int) event.getRawY()))
            {
                editText.clearFocus();
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    /**
     * These three wrappers pass straight through to the receiver with the given context; create
     * and edit use addAlarm, edit uses editAlarm, and edit and delete use deleteAlarm.
     */
    private void addAlarm(Context context, Notification n)
    {
        if(alarm!=null)
        {
            alarm.addNewAlarm(context, n);
        }
    }
    private void editAlarm(Context context, Notification n)
    {
        if(alarm!=null)
        {
            alarm.editAlarm(context, n);
        }
    }
    private void deleteAlarm(Context context, Notification n)
    {
        if(alarm!=null)
        {
            alarm.deleteAlarm(context, n);
        }
    }

    /**
     * Validates the form, builds the notification, saves it locally, then branches on the two
     * toggles. If the database add returns null, nothing else happens and the screen stays open.
     * With mail on, the screen closes only from a createNotification callback. With alert on, the
     * alarm is scheduled from the saved row n rather than from the unsaved input.
     */
    public void CreateAppointment(final View view)
    {
        if(validateEditText())
        {
            final Notification notification=getActualNotification();

            // Both toggles are on: the alarm is set before the server call, so it stays scheduled
            // whichever callback runs.
            if(send_me_mail_toggle.isChecked()&&send_me_alert_toggle.isChecked())
            {
                final Notification n= DatabaseManager.getInstance().addNotification(notification, context);
                if(n!=null)
                {
                    addAlarm(view.getContext(),n);
                    createNotification(service,n,new Callable<Void>()
                    {
                        @Override
                        public Void call() throws Exception
                        {
                            close();
                            return null;
                        }
                    }, new Callable<Void>()
                    {
                        @Override
                        public Void call() throws Exception
                        {
                            // Server registration failed or the network call did not complete, so
                            // the saved row is marked as not mailing before leaving, keeping the
                            // local record in line with the server.
                            n.isSendMail=false;
                            DatabaseManager.getInstance().updateNotification(n);
                            close();
                            return null;
                        }
                    });
                }

            }else if(send_me_mail_toggle.isChecked())
            {
                final Notification n= DatabaseManager.getInstance().addNotification(notification, context);

                if(n!=null)
                {
                    createNotification(service,n,new Callable<Void>()
                    {
                        @Override
                        public Void call() throws Exception
                        {
                            close();
                            return null;
                        }
                    }, new Callable<Void>()
                    {
                        @Override
                        public Void call() throws Exception
                        {
                            n.isSendMail=false;
                            DatabaseManager.getInstance().updateNotification(n);
                            close();
                            return null;
                        }
                    });
                }

            }else if(send_me_alert_toggle.isChecked())
            {
                Notification n= DatabaseManager.getInstance().addNotification(notification, context);
                if(n!=null)
                {
                    addAlarm(view.getContext(), n);
                    close();

                }
            }else if(!send_me_mail_toggle.isChecked()&&!send_me_alert_toggle.isChecked())
            {
                System.out.println("add test 4");
                Notification n= DatabaseManager.getInstance().addNotification(notification,context);
                if(n!=null)
                {
                    close();
                }
            }
        }
    }

    /**
     * Returns to MainActivity without setting a result. CLEAR_TOP removes activities stacked above
     * an existing MainActivity, and finish() also removes this one. It is used after creating, and
     * by edit and delete when no list position is given.
     */
    public void close()
    {
        Intent i = new Intent(this,MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Edit keeps the original id and key so the database update and server calls hit the same
     * record. The alarm is added or deleted when the alert toggle changed, and set again with the
     * edited notification when it stays on. For mail: if unchanged, the
     * row is saved at once; if switched off, the server copy is deleted and isSendMail is set back
     * to true on failure; if switched on, it is created on the server and isSendMail is set to
     * false on failure.
     */
    public void EditAppointment(View view)
    {
        if(validateEditText())
        {
            final Notification notification=getActualNotification();
            notification.setNotification_id(actualNotification.getNotification_id());
            notification.setKey(actualNotification.getKey());

            if(actualNotification.isSendAlert() != send_me_alert_toggle.isChecked())
            {
                if(actualNotification.isSendAlert()&&!send_me_alert_toggle.isChecked())
                {
                    deleteAlarm(view.getContext(),notification);
                }else if(!actualNotification.isSendAlert()&&send_me_alert_toggle.isChecked())
                {
                    addAlarm(view.getContext(), notification);
                }
            }else if(send_me_alert_toggle.isChecked())
            {
                editAlarm(view.getContext(), notification);
            }

            if(actualNotification.isSendMail() == send_me_mail_toggle.isChecked())
            {
                DatabaseManager.getInstance().updateNotification(notification);
                edit(notification);
            }else if(actualNotification.isSendMail()&&!send_me_mail_toggle.isChecked())
            {
                deleteNotification(service, notification, new Callable<Void>()
                {
                    @Override
                    public Void call()
                    {
                        DatabaseManager.getInstance().updateNotification(notification);
                        edit(notification);
                        return null;
                    }
                }, new Callable<Void>()
                {
                    @Override
                    public Void call()
                    {
                        notification.isSendMail=true;
                        DatabaseManager.getInstance().updateNotification(notification);
                        edit(notification);
                        return null;
                    }
                });
            }else if(!actualNotification.isSendMail()&&send_me_mail_toggle.isChecked())
            {
                createNotification(service, notification, new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        DatabaseManager.getInstance().updateNotification(notification);
                        edit(notification);
                        return null;
                    }
                }, new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        notification.isSendMail=false;
                        DatabaseManager.getInstance().updateNotification(notification);
                        edit(notification);
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Reuses the launching intent as the result. With a valid "appointment_position" it sets
     * "update_action", the position and the edited notification under the parcelable key, returns
     * RESULT_OK and finishes, so the caller can replace that list entry. Position -1, the default
     * when the extra is absent, falls back to close(). When the "appointment" extra holds another
     * value, nothing happens and the screen stays open.
     */
    private void edit(Notification notification)
    {
        Intent i=getIntent();
        if(i.getStringExtra("appointment").contentEquals("appointment"))
        {
            int position=i.getIntExtra("appointment_position",-1);
            if(position != -1)
            {
                i.putExtra("update_action",true);
                i.putExtra("appointment_position",position);
                i.putExtra("zensator.com.kcrdateforecaster.model.Notification",notification);
                setResult(
                        RESULT_OK,
                        i
                );
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }else
            {
                close();
            }
        }
    }


    /**
     * Captures actualNotification, so the screen must have been opened with a Notification
     * parcelable. The work runs only after the user confirms in the dialog.
     */
    public void DeleteAppointment(final View view)
    {

        final Notification notificationDeleted=actualNotification;


        final MaterialDialog mMaterialDialog= new MaterialDialog(this);
        
        ShowDeleteNotificationMessage(mMaterialDialog, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMaterialDialog.dismiss();
                final Intent i=getIntent();
                if(i.getStringExtra("appointment").contentEquals("appointment"))
                {
                    final int position=i.getIntExtra("appointment_position",-1);

                    // The alarm is cancelled and isSendAlert cleared and saved before any server
                    // call, so even if the server delete fails, the kept row no longer has an
                    // alarm.
                    if (notificationDeleted.isSendAlert())
                    {
                        deleteAlarm(view.getContext(), notificationDeleted);
                        notificationDeleted.isSendAlert = false;
                        DatabaseManager.getInstance().updateNotification(notificationDeleted);
                    }

                    if(notificationDeleted.isSendMail())
                    {
                        // Mail is on: the local row is removed only after the server confirms
                        // deletion with HTTP 200. On failure the row is kept, saved again and
                        // returned to the caller as an update instead of a delete.
                        deleteNotification(service, notificationDeleted, new Callable<Void>()
                        {
                            @Override
                            public Void call()
                            {
                                DatabaseManager.getInstance().removeNotification(notificationDeleted);
                                if(position != -1)
                                {
                                    i.putExtra("delete_action",true);
                                    i.putExtra("appointment_position",position);
                                    setResult(
                                            RESULT_OK,i
                                    );
                                    finish();
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }else
                                {
                                    close();
                                }
                                return null;
                            }
                        }, new Callable<Void>()
                        {
                            @Override
                            public Void call()
                            {
                                DatabaseManager.getInstance().updateNotification(notificationDeleted);

                                if(position != -1)
                                {
                                    i.putExtra("update_action",true);
                                    i.putExtra("appointment_position",position);
                                    i.putExtra("zensator.com.kcrdateforecaster.model.Notification",notificationDeleted);
                                    setResult(
                                            RESULT_OK,
                                            i
                                    );
                                    finish();
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }else
                                {
                                    close();
                                }

                                return null;
                            }
                        });
                    }else
                    {
                        // There is no server copy to remove, so the row is deleted locally at once
                        // and reported as "delete_action" with its position, or close() runs when
                        // there is no position.
                        DatabaseManager.getInstance().removeNotification(notificationDeleted);
                        if(position != -1)
                        {
                            i.putExtra("delete_action",true);
                            i.putExtra("appointment_position",position);
                            setResult(
                                    RESULT_OK,
                                    i
                            );
                            finish();
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }else
                        {
                            close();
                        }
                    }
                }
            }
        });
    }


    /**
     * Builds and shows the confirmation dialog. The positive button runs deleteClick, which must
     * dismiss the dialog itself; cancel only dismisses it.
     */
    private void ShowDeleteNotificationMessage(final MaterialDialog materialDialog, View.OnClickListener deleteClick)
    {
        materialDialog.setTitle(getResources().getString(R.string.delete_appointment));
        materialDialog.setMessage(getResources().getString(R.string.are_you_sure));
        materialDialog.setPositiveButton(getResources().getString(R.string.delete),deleteClick);
        materialDialog.setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
            }
        });
        materialDialog.show();
    }

    /**
     * Only the doctor field is checked. An empty one gets the "required" error and blocks both
     * create and edit; the comment and trial fields may be empty.
     */
    private boolean validateEditText()
    {
        boolean ok=true;
        if (add_your_doctor_edit_text.getText().toString().length() == 0)
        {
            add_your_doctor_edit_text.setError(getResources().getString(R.string.required));
            ok=false;
        }

        return ok;
    }

    /**
     * Builds a new Notification from the current form and the year, month and day fields. The hour
     * and minute come from the clock with the minute one ahead; for example, at 14:30 the values
     * are hour 14 and minute 31. Each call draws a new random key, and the email comes from the
     * saved preference, so callers editing an existing record must copy its id and key afterwards.
     */
    private Notification getActualNotification()
    {
        Calendar now=Calendar.getInstance();

        int hour=now.get(Calendar.HOUR_OF_DAY);
        int minute=now.get(Calendar.MINUTE);

        Notification n=new Notification(
                Static.getFromSharedPreferences(this, "email_edit_text", ""),
                add_your_trial_edit_text.getText().toString(),
                year,
                month,
                day,
                hour,
                minute + 1,
                Static.randomKey(),
                add_your_doctor_edit_text.getText().toString(),
                add_your_comment_edit_text.getText().toString(),
                send_me_alert_toggle.isChecked(),
                send_me_mail_toggle.isChecked()
                , "");
        n.setDate(n, this);
        return n;
    }
    
    /**
     * Deletes the server copy by the notification's key. Only HTTP 200 runs deleteOkFunc. Any
     * other code, or an exception thrown from deleteOkFunc itself, lands in the catch and shows an
     * error dialog; a network failure shows a timeout dialog instead. In both error cases
     * deleteErrorFunc runs only after the user taps OK, and an exception from it is only printed.
     */
    private void deleteNotification(ApiInterface service, final Notification notification, final Callable<Void> deleteOkFunc, final Callable<Void> deleteErrorFunc)
    {
        Call<ResponseBody> deleteNotification=service.deleteNotification(
                notification.getKey(),
                "application/json"
        );

        deleteNotification.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(final Response<ResponseBody> response, Retrofit retrofit)
            {
                try
                {
                    if(response.code() == 200)
                    {
                        deleteOkFunc.call();
                        
                    }else
                    {
                        throw new Exception("error");
                    }
                }catch(Exception e)
                {
                    final MaterialDialog mMaterialDialog= new MaterialDialog(context);
                    mMaterialDialog.setTitle(getResources().getString(R.string.error_occured));
                    mMaterialDialog.setMessage(getResources().getString(R.string.try_again));
                    mMaterialDialog.setPositiveButton("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mMaterialDialog.dismiss();
                            try
                            {
                                deleteErrorFunc.call();
                            }catch (Exception e1)
                            {
                                e1.printStackTrace();
                            }
                        }
                    });
                    mMaterialDialog.show();
                }
            }
            @Override
            public void onFailure(Throwable t)
            {
                final MaterialDialog mMaterialDialog= new MaterialDialog(context);
                mMaterialDialog.setTitle(getResources().getString(R.string.connection_timeout));
                mMaterialDialog.setMessage(getResources().getString(R.string.connection_timeout_content));
                mMaterialDialog.setPositiveButton("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMaterialDialog.dismiss();
                        try
                        {
                            deleteErrorFunc.call();
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                mMaterialDialog.show();
            }
        });
    }
    
    /**
     * Registers mail for the notification on the server. Its date is recomputed for the day
     * before; its day stays, so callbacks that later save it keep the appointment's own day.
     */
    private void createNotification(ApiInterface service, final Notification notification, final Callable<Void> addOkFunc, final Callable<Void> addErrorFunc)
    {
        System.out.println("xxx date + "+notification.getDate());
        // the server-side notification is scheduled one day before the appointment
        notification.day=notification.getDay()-1;
        notification.setDate(notification, context);
        // Restores the day: for example, day 15 becomes 14 for setDate and goes back to 15 here,
        // so only the computed date carries the shift.
        notification.day=notification.getDay()+1;
        System.out.println("xxx date + "+notification.getDate());

        // Success needs HTTP 201. As in deleteNotification, other codes or an exception from
        // addOkFunc show an error dialog, a network failure shows a timeout dialog, and
        // addErrorFunc runs only after the user taps OK.
        Call<Notification> createNotification=service.createNotification(
                ApiServices.getAuthValue(),
                "application/json",
                "application/json",
                notification
        );
        createNotification.enqueue(new Callback<Notification>()
        {
            @Override
            public void onResponse(final Response<Notification> response, Retrofit retrofit)
            {
                try {
                    if(response.code() == 201)
                    {
                        addOkFunc.call();
                        
                    }else
                    {

                        throw new Exception("error");
                    }
                }catch(Exception e) {

                    final MaterialDialog mMaterialDialog= new MaterialDialog(context);
                    mMaterialDialog.setTitle(getResources().getString(R.string.error_occured));
                    mMaterialDialog.setMessage(getResources().getString(R.string.try_again));
                    mMaterialDialog.setPositiveButton("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mMaterialDialog.dismiss();
                            try
                            {
                                addErrorFunc.call();
                            }catch (Exception e1)
                            {
                                e1.printStackTrace();
                            }
                        }
                    });
                    mMaterialDialog.show();
                }
            }
            @Override
            public void onFailure(Throwable t)
            {

                final MaterialDialog mMaterialDialog= new MaterialDialog(context);
                mMaterialDialog.setTitle(getResources().getString(R.string.connection_timeout));
                mMaterialDialog.setMessage(getResources().getString(R.string.connection_timeout_content));
                mMaterialDialog.setPositiveButton("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMaterialDialog.dismiss();
                        try
                        {
                            addErrorFunc.call();
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                mMaterialDialog.show();
            }
        });
    }


    Button confirmAppointmentButton,confirmAppointmentEditButton,deleteAppointmentEditButton;
    /**
     * Date of the appointment being created or edited, filled in onCreate from the Notification or
     * the "todays_date" array; left at 0 when neither extra is given.
     */
    int year,month,day;
    /**
     * The notification the screen was opened with; it is null unless the parcelable extra was
     * present. EditAppointment reads its id, key and old toggle values, and DeleteAppointment
     * deletes it.
     */
    Notification actualNotification;
}
