package com.belvetec.ang.root

import kotlinx.coroutines.cancelAndJoin

internal suspend fun stopClientSharing() {
  // Suspends until the sharing job has fully stopped, or does nothing when none exists.
  RootLanSharing.lanShareJob?.cancelAndJoin()
}
