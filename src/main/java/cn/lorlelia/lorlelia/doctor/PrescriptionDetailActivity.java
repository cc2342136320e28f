/*
 * Builds a prescription for one consultation case and submits it. onCreate parses the case JSON
 * passed in the "caseJson" intent extra, shows the patient details and copies them into a
 * PrescriptionInfo that already has a generated ID and a delivery type. Drugs are kept in
 * prescriptionDrugList, added or edited through the dialog from showDrugView, and drawn into
 * drugLayout by renderDrugList after every change. Row listeners carry list indexes, so each
 * change to the list must be followed by a full re-render. Submitting posts the prescription, then
 * posts the returned prescription guid together with the case guids, and closes the screen when
 * both requests succeed.
 */
package cn.lorlelia.lorlelia.doctor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.doctor.callback.BaseRequestCallBack;
import cn.lorlelia.lorlelia.doctor.components.CustomDialog;
import cn.lorlelia.lorlelia.doctor.components.JKProgressDialog;
import cn.lorlelia.lorlelia.doctor.data.PrescriptionDrugInfo;
import cn.lorlelia.lorlelia.doctor.data.PrescriptionInfo;
import cn.lorlelia.lorlelia.doctor.utils.JkHttpUtils;
import cn.lorlelia.lorlelia.doctor.utils.JsonUtils;
import cn.lorlelia.lorlelia.doctor.utils.StringUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint warning caused by inflating drug rows with a null parent in renderDrugList.
 */
@SuppressLint("InflateParams")
public class PrescriptionDetailActivity extends BaseActivity
{

    @ViewInject(R.id.backText)
    private TextView backText;

    @ViewInject(R.id.titleText)
    private TextView titleText;

    @ViewInject(R.id.patientAge)
    private TextView patientAge;

    @ViewInject(R.id.gender)
    private TextView patientGender;

    @ViewInject(R.id.drugLayout)
    private LinearLayout drugLayout;

    @ViewInject(R.id.prescriptionID)
    private TextView prescriptionID;

    @ViewInject(R.id.name)
    private TextView patientName;

    @ViewInject(R.id.phone)
    private TextView patientPhone;

    @ViewInject(R.id.diagnose)
    private TextView diagnose;

    @ViewInject(R.id.doctorName)
    private TextView doctorName;

    @ViewInject(R.id.doctorLayout)
    private LinearLayout doctorLayout;

    /**
     * Screen size in pixels, read once in onCreate and used only to size and place the drug
     * dialog.
     */
    private int width;

    private int height;

    /**
     * Parsed case from the intent; it is read again during submission for userGuid and guid, and
     * serialised again when leaving through previousPage.
     */
    private JSONObject caseJsonObj;

    private LayoutInflater inflater;

    /**
     * Request body built up over the screen's lifetime; the drug list is attached to it only at
     * submission time.
     */
    private PrescriptionInfo prescription;

    /**
     * Holds the drug rows; positions in this list are the indexes handed to showDrugView and
     * DrugViewClickListener.
     */
    private List<PrescriptionDrugInfo> prescriptionDrugList;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView, and the title layout
        // can only be set after it; Android rejects the other order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.prescription_detail);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        // Injection runs after both the content and title layouts are in place, so the annotated
        // views can be found in either.
        ViewUtils.inject(this);
        backText.setVisibility(View.VISIBLE);
        titleText.setText(R.string.prescription_label);
        // Display size is cached for the dialog geometry in showDrugView; for example, a 1080x1920
        // screen stores width 1080 and height 1920.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
        inflater = getLayoutInflater();
        String caseJson = getIntent().getStringExtra("caseJson");
        prescriptionDrugList = new ArrayList<PrescriptionDrugInfo>();
        prescription = new PrescriptionInfo();
        // Delivery type starts at 1, and nothing on this screen changes it.
        prescription.setDeliveryType(1);
        // A new prescription ID is generated each time the screen is created.
        prescription.setPrescriptionID(StringUtils.getRandomStr(true, 13));
        try
        {
            // Missing keys or malformed JSON jump to the catch at the first failure. Views and
            // fields set before that point keep their values, and later ones stay unset. For
            // example, a case without "phoneNum" shows name, age and gender but leaves the
            // prescription with no diagnosis, guids or patient data.
            caseJsonObj = new JSONObject(caseJson);
            patientName.setText(caseJsonObj.getString("userName"));
            patientAge.setText(String.valueOf(caseJsonObj.getInt("age")));
            // Gender code 1 shows the male label; any other value shows the female label.
            patientGender.setText(caseJsonObj.getInt("gender") == 1 ? R.string.gender_male : R.string.gender_female);
            patientPhone.setText(caseJsonObj.getString("phoneNum"));
            diagnose.setText(caseJsonObj.getString("diagnosis"));
            prescription.setDiagnose(caseJsonObj.getString("diagnosis"));
            prescription.setUserGuid(caseJsonObj.getString("userGuid"));
            prescription.setPatientName(caseJsonObj.getString("userName"));
            prescription.setPatientPhone(caseJsonObj.getString("phoneNum"));
            prescription.setGender(caseJsonObj.getInt("gender"));
            prescription.setAge(caseJsonObj.getInt("age"));
            prescription.setDoctorGuid(caseJsonObj.getString("doctorGuid"));
        }
        catch (Exception e)
        {
            LogUtils.e("parse case json error", e);
        }
    }

    /**
     * 添加药物
     */
    @OnClick(R.id.addDrugBtn)
    public void addDrug(View v)
    {
        // Index -1 means a new drug: the dialog opens empty, hides the delete button and appends
        // the entry on save.
        showDrugView(-1);
    }

    /**
     * Opens the add/edit dialog for one drug; callers pass -1 for a new entry or a valid position
     * in prescriptionDrugList to edit that entry.
     */
    private void showDrugView(final int index)
    {
        final Dialog dialog = new Dialog(PrescriptionDetailActivity.this, R.style.selectDialogTheme);
        dialog.setContentView(R.layout.add_drug);
        final TextView drugNameTv = (TextView) dialog.findViewById(R.id.drugName);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInputFromInputMethod(drugNameTv.getWindowToken(), 0);
        final TextView drugCountTv = (TextView) dialog.findViewById(R.id.drugCount);
        final TextView drugInstructionTv = (TextView) dialog.findViewById(R.id.instruction);
        // Editing pre-fills the three fields from the stored entry, so saving unchanged text keeps
        // the entry as it was.
        if (index > -1)
        {
            PrescriptionDrugInfo drugInfo = prescriptionDrugList.get(index);
            drugNameTv.setText(drugInfo.getDrugName());
            drugCountTv.setText(drugInfo.getDrugCount());
            drugInstructionTv.setText(drugInfo.getInstruction());
        }
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);
        // Top-left gravity makes x and y absolute offsets. The dialog is 80% wide and centred
        // horizontally, its top sits at 12.5% of the height, and it is 50% tall. On a 1080x1920
        // screen that gives x=108, y=240 and a size of 864x960 pixels.
        lp.x = (int) (width * 0.2 / 2);
        lp.y = (int) (height * 0.25 / 2);
        lp.width = (int) (width * 0.8);
        lp.height = (int)(height*0.5);
        // Pushes the edited attributes to the dialog window so the size and position take effect.
        dialog.onWindowAttributesChanged(lp);
        // Only the save, cancel and delete controls close the dialog, so a tap outside does not
        // discard typed input.
        dialog.setCanceledOnTouchOutside(false);
        Button saveBtn = (Button) dialog.findViewById(R.id.saveDrug);
        saveBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                String drugName = drugNameTv.getText().toString();
                String drugCount = drugCountTv.getText().toString();
                String instruction = drugInstructionTv.getText().toString();
                // All three fields are required; if one is blank, a toast is shown and the dialog
                // stays open.
                if (!TextUtils.isEmpty(drugName) && !TextUtils.isEmpty(drugCount) && !TextUtils.isEmpty(instruction))
                {
                    // A new object replaces the old one on edit instead of mutating it, so the
                    // list slot is simply overwritten.
                    PrescriptionDrugInfo drugInfo = new PrescriptionDrugInfo();
                    drugInfo.setDrugName(drugName);
                    drugInfo.setDrugCount(drugCount);
                    drugInfo.setInstruction(instruction);
                    if (index > -1)
                        prescriptionDrugList.set(index, drugInfo);
                    else
                        prescriptionDrugList.add(drugInfo);
                    // The list is re-rendered before the dialog closes, so the rows show the new
                    // or changed entry.
                    renderDrugList();
                    dialog.dismiss();
                }
                else
                    Toast.makeText(PrescriptionDetailActivity.this, R.string.input_required, Toast.LENGTH_SHORT).show();
            }
        });
        ImageView deleteBtn = (ImageView) dialog.findViewById(R.id.deleteBtn);
        // A new drug has nothing to delete, so the button is hidden and gets no listener.
        if (index == -1)
            deleteBtn.setVisibility(View.GONE);
        else
            deleteBtn.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    CustomDialog.Builder builder = new CustomDialog.Builder(PrescriptionDetailActivity.this);
                    builder.setMessage(R.string.delete_drug_confirm);
                    builder.setTitle(R.string.tips);
                    builder.setPositiveButton(R.string.button_sure, new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface d, int which)
                        {
                            // Removing an entry shifts later entries down by one, and
                            // renderDrugList rebuilds every row with its new index so later taps
                            // open the right entry. For example, deleting index 1 of three drugs
                            // moves the old third drug to index 1, labelled 2.
                            prescriptionDrugList.remove(index);
                            d.dismiss();
                            // Both the confirmation and the edit dialog close, since the edited
                            // entry no longer exists.
                            dialog.dismiss();
                            renderDrugList();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface d, int which)
                        {
                            d.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Rebuilds every drug row from prescriptionDrugList, inserting the rows above the layout's
     * retained last child.
     */
    private void renderDrugList()
    {
        // remove all drug rows but keep the last child of the layout
        drugLayout.removeViews(0, drugLayout.getChildCount() - 1);
        for (int i = 0; i < prescriptionDrugList.size(); i++)
        {
            PrescriptionDrugInfo drugInfo = prescriptionDrugList.get(i);
            View drugView = inflater.inflate(R.layout.prescription_drug_detail, null);
            TextView drugName = (TextView) drugView.findViewById(R.id.drugName);
            drugName.setText(drugInfo.getDrugName());
            TextView drugCount = (TextView) drugView.findViewById(R.id.drugCount);
            drugCount.setText(drugInfo.getDrugCount());
            TextView drugInstruction = (TextView) drugView.findViewById(R.id.drugInstruction);
            drugInstruction.setText(drugInfo.getInstruction());
            TextView drugID = (TextView) drugView.findViewById(R.id.drugID);
            // Inserting at position i keeps the rows in list order ahead of the retained last
            // child.
            drugLayout.addView(drugView, i);
            // Each listener captures the row's index at render time, which stays valid only until
            // the list next changes; this is why every change re-renders.
            drugView.setOnClickListener(new DrugViewClickListener(i));
            // Row labels are 1-based, so the first drug shows 1.
            drugID.setText(String.valueOf(i + 1));
        }
    }

    /**
     * 保存处方
     */
    @OnClick(R.id.submitPrescriptionBtn)
    public void submitPrescription(View v)
    {
        // Submission needs at least one drug; with none, only a toast is shown and nothing is
        // sent.
        if (prescriptionDrugList.size() == 0)
        {
            Toast.makeText(this, R.string.drug_required, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // The list is attached just before serialisation, so it contains every edit made so
            // far.
            prescription.setPrescriptionDrugList(prescriptionDrugList);
            JKProgressDialog dialog = JKProgressDialog.show(this, getResources().getString(R.string.loading_save_prescription),
                    true, null);
            // The first request sends the prescription serialised as JSON; its response carries
            // the new prescription guid under "data".
            JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, "https://api.clinic.example//api/prescription",
                    JsonUtils.java2Json(prescription), new BaseRequestCallBack(this, dialog)
                    {

                        @Override
                        protected void processResult(JSONObject jsonObj)
                        {
                            try
                            {
                                String prescriptionGuid = jsonObj.getString("data");
                                // The second request links the saved prescription to the case,
                                // using the case's guid and the patient's userGuid from the
                                // original case JSON.
                                JSONObject json = new JSONObject();
                                json.put("prescriptionGuid", prescriptionGuid);
                                json.put("userGuid", caseJsonObj.getString("userGuid"));
                                json.put("guid", caseJsonObj.getString("guid"));
                                // A second progress dialog covers the follow-up request and is
                                // handed to the nested callback.
                                JKProgressDialog dialog = JKProgressDialog.show(getActivity(),
                                        PrescriptionDetailActivity.this.getResources().getString(R.string.loading_save_case), true,
                                        null);
                                JkHttpUtils.sendHttpRequest(HttpRequest.HttpMethod.POST, "https://api.clinic.example//api/user/case/addOrUpdate",
                                        json.toString(), new BaseRequestCallBack(getActivity(), dialog)
                                        {

                                            @Override
                                            protected void processResult(JSONObject jsonObj)
                                            {
                                                // The screen closes only after both requests have
                                                // succeeded.
                                                getActivity().finish();
                                            }
                                        });
                            }
                            catch (JSONException e)
                            {
                                // If the first response lacks "data" or the case lacks a guid, the
                                // error is logged and the case update is never sent.
                                LogUtils.e("parse prescription json error", e);
                            }
                        }
                    });
        }
    }

    /**
     * Click handler for a rendered drug row; it keeps the row's list index from render time and
     * reopens the edit dialog for that entry.
     */
    class DrugViewClickListener implements View.OnClickListener
    {
        private int index;

        public DrugViewClickListener(int index)
        {
            this.index = index;
        }

        @Override
        public void onClick(View v)
        {
            showDrugView(index);
        }

    }

    @Override
    public void onBackPressed()
    {
        // The system back key takes the same path as the back text.
        previousPage(null);
    }

    /**
     * 返回上一层
     */
    @OnClick(R.id.backText)
    public void previousPage(View v)
    {
        // Returns to ConsultCaseActivity with the case JSON serialised again, then finishes this
        // screen. Only the case is passed, so drugs entered here are not carried over.
        Intent i = new Intent();
        i.setClass(getApplicationContext(), ConsultCaseActivity.class);
        Bundle bundleData = new Bundle();
        bundleData.putString("caseJson", caseJsonObj.toString());
        i.putExtras(bundleData);
        startActivityForResult(i, 0);
        this.finish();
    }
}
