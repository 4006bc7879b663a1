// Stands in for Firebase's Kotlin extensions entry point (com.google.firebase.ktx.Firebase).
package com.google.firebase.ktx

object Firebase
