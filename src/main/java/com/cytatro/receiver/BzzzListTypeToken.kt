/*
 * Captures List<Bzzz> as a runtime type for Gson list deserialization.
 */
package com.cytatro.receiver

import com.cytatro.io.model.Bzzz
import com.google.gson.reflect.TypeToken

internal class BzzzListTypeToken : TypeToken<List<Bzzz>>()
