/*
 * Shows a dialog whose one button closes it, and passes every dismissal, from that button or
 * otherwise, to an optional listener.
 */
package obdato.co.instantreplay.recordactivity

import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import obdato.co.instantreplay.R

class NoPermissionsDialog : DialogFragment() {


    /**
     * When null, dismissals are not reported to anyone.
     */
    var listener: NoPermissionsDialogListener? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater?.inflate(R.layout.dialog_no_permissions, container, false)
        // The button only calls dismiss(), so its click reaches the listener through onDismiss
        // below.
        view!!.findViewById<Button>(R.id.dialog_nopermissions_button).setOnClickListener { dismiss() }
        return view
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Called after super so the base dismissal handling finishes before the listener runs.
        listener?.onDismiss()
    }

    interface NoPermissionsDialogListener {
        fun onDismiss()
    }
}
