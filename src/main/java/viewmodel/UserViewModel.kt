/*
 * Keeps the signed-in Google account in LiveData, null until set. The account property reads and
 * writes that value, and each write notifies accountLive observers.
 */
package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

class UserViewModel : ViewModel() {
    private val accountData = MutableLiveData<GoogleSignInAccount?>(null)
    val accountLive: LiveData<GoogleSignInAccount?> = accountData

    var account: GoogleSignInAccount?
        get() = accountData.value
        set(value) {
            accountData.value = value
        }
}
