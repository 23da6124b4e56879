/*
 * A store provider under another name; it adds no members.
 */
package storage

import store.StoreProvider

interface StoreBuilder : StoreProvider
