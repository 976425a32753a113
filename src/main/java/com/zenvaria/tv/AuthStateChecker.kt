/*
 * Lets the instance be called like a suspend function, and each call runs the auth repository's
 * state check.
 */
package com.zenvaria.tv

class AuthStateChecker (private val activity: MainActivity) {
                suspend operator fun invoke() {
                    activity.authRepository.get().checkAuthState()
                }
            }
