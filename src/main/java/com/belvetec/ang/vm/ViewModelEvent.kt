/*
 * Marker interface with no members, implemented by view-model event types such as
 * UserAssetUrlViewModelEvent.
 */
package com.belvetec.ang.vm

interface ViewModelEvent
