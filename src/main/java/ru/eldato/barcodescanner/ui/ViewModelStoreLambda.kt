/*
 * Function object that, when invoked, returns the given activity's ViewModelStore each time.
 */
package ru.eldato.barcodescanner.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreLambda(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
