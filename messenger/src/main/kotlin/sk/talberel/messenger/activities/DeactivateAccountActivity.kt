/*
 * Removes the user's phone number registration after they retype it. The user picks a region,
 * which sets the shown country code and the formatter on the number field. The button then checks
 * that region's full number against the stored my_phone_number, and only a match with an internet
 * connection sends the "delete-phone-number" action. On success, the stored number and the paired
 * flag are cleared and the user is sent to the chat list. The region field is shared between the
 * spinner listener and the button handler. A second button opens an email to support.
 */
package sk.talberel.messenger.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject
import com.google.i18n.phonenumbers.PhoneNumberUtil

import dd.ActivityDeactivateAccountBinding

import sk.talberel.messenger.helpers.AppPreferences
import fd.DeviceInfo

import sk.talberel.messenger.models.Region

import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.talberel.messenger.R
import sk.talberel.messenger.api.MessengerApi

class DeactivateAccountActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDeactivateAccountBinding
    private lateinit var region: Region

    private fun deactivateAccount(phoneNumber: String) {
        val params = JsonObject()
        params.addProperty("phone_number", phoneNumber)
        // Only a reply whose status is "ok" is shown as success. An error reply, or onFailure
        // where no response arrived, shows the failure dialog.
        MessengerApi.getInstance().postAction("delete-phone-number", params).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // The comparison ignores case, so "OK" also counts. A missing body or missing
                // status makes the nullable chain yield null, and null.equals("ok") is false.
                showDeactivationResult(response.body()?.get("status")?.asString.equals("ok", true))
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                showDeactivationResult(false)
            }
        })
    }

    private fun showDeactivationResult(success: Boolean) {
        // Views are changed inside runOnUiThread whatever thread runs the callback. The first two
        // lines undo the button-hide and progress-show done before the request.
        runOnUiThread {
            binding.buttonDeactivate.visibility = View.VISIBLE
            binding.progressBar.visibility = View.GONE
            if (success) {
                // The local state is cleared before the dialog shows. The dialog cannot be
                // cancelled, so OK is the only way out, and it opens the chat list and finishes
                // this screen.
                AppPreferences.getInstance().putString("my_phone_number", "")
                AppPreferences.getInstance().putBoolean("device_paired", false)
                AlertDialog.Builder(this)
                    .setTitle(R.string.deactivation_success)
                    .setMessage(R.string.deactivation_success_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        startActivity(Intent(this, ChatListActivity::class.java))
                        finish()
                    }
                    .show()
            } else {
                AlertDialog.Builder(this)
                    .setTitle(R.string.deactivation_failed)
                    .setMessage(R.string.deactivation_failed_message)
                    .setPositiveButton(R.string.close, null)
                    .show()
            }
        }
    }

    private fun showIncorrectNumberDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.incorrect_number)
            .setMessage(R.string.incorrect_number_message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeactivateAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbarLayout.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // This is a var because each region change swaps in a new watcher. The first watcher
        // formats for the default locale.
        var textWatcher: TextWatcher = PhoneNumberFormattingTextWatcher()
        binding.editPhoneNumber.addTextChangedListener(textWatcher)
        val defaultCountry = Locale.getDefault().country
        // Setting region from the locale country ensures the lateinit field is set before any
        // button tap, even before the spinner listener runs.
        region = Region(defaultCountry)

        val regions = Region.getRegions()
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, regions)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerRegion.adapter = adapter
        binding.spinnerRegion.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // This local shadows the field, which is why the field is qualified with the
                // activity name below.
                val region = binding.spinnerRegion.getItemAtPosition(position) as Region
                val phoneNumberUtil = PhoneNumberUtil.getInstance()
                // libphonenumber maps the region to its calling code, for example "SK" to 421,
                // which shows as "+421".
                region.setCountryCode(phoneNumberUtil.getCountryCodeForRegion(region.regionCode))
                this@DeactivateAccountActivity.region = region
                binding.textCountryCode.text = "+${this@DeactivateAccountActivity.region.countryCode}"
                with (binding.editPhoneNumber) {
                    // The old watcher is removed before the new one is added, so two formatters
                    // never rewrite the same text.
                    removeTextChangedListener(textWatcher)
                    textWatcher = PhoneNumberFormattingTextWatcher(this@DeactivateAccountActivity.region.regionCode)
                    addTextChangedListener(textWatcher)
                    requestFocus()
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        // Selecting the locale's region in the spinner makes the listener fill in its country code
        // and formatter.
        val selection = Region.getRegionIndex(regions, region.regionCode)
        binding.spinnerRegion.setSelection(selection)

        // Read once here, so a change to the stored number while this screen is open is not seen.
        val myNumber = AppPreferences.getInstance().getString("my_phone_number")
        binding.buttonDeactivate.setOnClickListener {
            region.setPhoneNumber(binding.editPhoneNumber.text.toString())

            // The region's full number must equal the stored string exactly, or the
            // incorrect-number dialog shows.
            if (region.fullPhoneNumber == myNumber) {
                if (DeviceInfo.hasInternetConnection()) {
                    // Hiding the button until showDeactivationResult restores it prevents repeated
                    // requests.
                    binding.buttonDeactivate.visibility = View.GONE
                    binding.progressBar.visibility = View.VISIBLE
                    deactivateAccount(myNumber)
                } else {
                    Toast.makeText(this, getString(R.string.need_internet_to_deactivate), Toast.LENGTH_LONG).show()
                }
            } else {
                showIncorrectNumberDialog()
            }
        }

        binding.buttonContactSupport.setOnClickListener {
            // The mailto scheme with ACTION_SENDTO limits the targets to email apps, and the
            // support subject is filled in.
            val feedbackEmailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.support_email), null)).apply {
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject))
            }
            startActivity(Intent.createChooser(feedbackEmailIntent, ""))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow acts like the back button.
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
