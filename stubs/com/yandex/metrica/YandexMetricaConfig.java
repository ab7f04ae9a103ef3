// Stand-in for Yandex AppMetrica's YandexMetricaConfig (com.yandex.metrica), an analytics service:
// holds the API key YandexMetrica.activate logs.
package com.yandex.metrica;

public class YandexMetricaConfig {

    final String apiKey;

    private YandexMetricaConfig(String apiKey) {
        this.apiKey = apiKey;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    /**
     * Only the API key here; the library's Builder also has setters.
     */
    public static class Builder {

        private final String apiKey;

        private Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(apiKey);
        }
    }
}
