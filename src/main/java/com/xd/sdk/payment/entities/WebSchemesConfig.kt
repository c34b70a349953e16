package com.xd.sdk.payment.entities;

import java.util.List;

/**
 * The app schemes a web pay page may open through intent:// links.
 */
public class WebSchemesConfig {
    public List<String> intentSchemes;
}
