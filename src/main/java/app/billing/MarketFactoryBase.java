/*
 * An empty package-private base class that MarketFactory extends.
 */
package app.billing;

abstract class MarketFactoryBase {
}
