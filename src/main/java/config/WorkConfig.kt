package config

typealias WorkConfig = androidx.work.Configuration
