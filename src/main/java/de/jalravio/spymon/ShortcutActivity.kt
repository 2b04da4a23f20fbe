package de.jalravio.spymon

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** Leitet die Aktion eines App-Kurzbefehls an MainActivity weiter. */
class ShortcutActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Only the action is passed on; extras of the shortcut intent are not copied.
        startActivity(Intent(this, MainActivity::class.java).setAction(intent?.action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Finishing here leaves no screen of this activity behind.
        finish()
    }
}
