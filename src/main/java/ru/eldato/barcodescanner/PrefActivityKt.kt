/*
 * Holds the fragment tag and purchase payload that PrefActivity uses.
 */
package ru.eldato.barcodescanner

const val PREF_FRAG_TAG = "sjhgshglfh"

const val PAYLOAD = "e133a160-9bb4-11e7-abc4-cec278b6b50a" ;
