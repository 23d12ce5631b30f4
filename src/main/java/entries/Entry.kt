package entries

/** An entry of a map. */
typealias Entry<K, V> = Map.Entry<K, V>
