/*
 * Sends user feedback. onClick either goes back or calls submitFeedback, which checks four fields
 * in order and posts them together with the stored username. The request gets its own callback
 * instead of the page: success shows a dialog whose OK goes back, and failure refills the form and
 * shows an error.
 */
package com.milatra.www.mrchemistry.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.milatra.www.mrchemistry.AppContext;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.network.ApiCallback;
import com.milatra.www.mrchemistry.network.RequestParams;

public class FeedbackPage
extends RelativeLayout
implements View.OnClickListener
{
    private EditText nickNameField;
    private EditText emailField;
    private EditText subjectField;
    private EditText messageField;

    public FeedbackPage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * All four fields are read once into locals. The callback below captures them, so a failed
     * send can restore exactly what was submitted after the fields have been cleared.
     */
    private void submitFeedback() {
        String nickName = nickNameField.getText().toString();
        String email = emailField.getText().toString();
        String subject = subjectField.getText().toString();
        String message = messageField.getText().toString();

        if (nickName.isEmpty()) {
            showMessage(R.string.feedback_empty_name);
        } else if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showMessage(R.string.feedback_empty_email);
        } else if (subject.isEmpty()) {
            showMessage(R.string.feedback_empty_subject);
        } else if (message.isEmpty()) {
            showMessage(R.string.feedback_empty_message);
        } else {
            // Four labelled name/value pairs plus the stored username; parameters are built before
            // post, as on the other pages.
            RequestParams.buildFourPairParams(AppContext.getStringPref("username"),
                    "nameTxt", nickName, "mailTxt", email, "subjectTxt", subject, "noteTxt", message);
            ((MainActivity) FeedbackPage.this.getContext()).getLayoutContainer().getVolleyManager()
                    .post("feedback", "https://www.app-server.example/mobile_api/sendFeedBack_v2.php", new ApiCallback() {

                        @Override
                        public void onError(String p1, VolleyError p2)
                        {
                            // The form was cleared on sending: the feedback is put back.
                            nickNameField.setText(nickName);
                            emailField.setText(email);
                            subjectField.setText(subject);
                            messageField.setText(message);
                            // Shown after the text is put back, so the user can resend without
                            // retyping.
                            showMessage(R.string.fail);
                        }

                        @Override
                        public void onSuccess(String p1, String result)
                        {
                            // The page only goes back once this confirmation's OK is pressed, not
                            // when the reply arrives.
                            new AlertDialog.Builder(FeedbackPage.this.getContext())
                                    .setMessage(R.string.feedback_finish)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

                                        @Override
                                        public void onClick(DialogInterface p1, int p2)
                                        {
                                            ((MainActivity) FeedbackPage.this.getContext()).getLayoutContainer().handleBack();
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    });
            // Fields are cleared right after sending, before any reply arrives; a failed request
            // puts the text back.
            nickNameField.setText("");
            emailField.setText("");
            subjectField.setText("");
            messageField.setText("");
        }
    }

    /**
     * One-button alert for validation and failure messages; the button only closes it.
     */
    private void showMessage(int title) {
        new AlertDialog.Builder(this.getContext())
                .setMessage(title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface p1, int p2)
                    {
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.txtBackInFeedback:
                ((MainActivity) getContext()).getLayoutContainer().handleBack();
                break;

            case R.id.txtSendInFeedback:
                submitFeedback();
                break;
        }
    }

    // init
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Looked up once; submitFeedback reads and clears these, so sending works only after
        // inflation.
        nickNameField = findViewById(R.id.edtNickNameInFeedback);
        emailField = findViewById(R.id.edtEmailInFeedback);
        subjectField = findViewById(R.id.edtSubjectInFeedback);
        messageField = findViewById(R.id.edtMessageInFeedback);
        TextView back = findViewById(R.id.txtBackInFeedback);
        TextView send = findViewById(R.id.txtSendInFeedback);
        back.setOnClickListener(this);
        send.setOnClickListener(this);
    }
}
