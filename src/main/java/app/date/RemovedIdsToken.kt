package app.date

import a.f.e.b0.a_2

/**
 * Subclass fixing List<Long> as its generic type argument.
 */
class RemovedIdsToken : a_2<List<Long>>()
