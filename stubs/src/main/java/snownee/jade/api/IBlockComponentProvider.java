// Stand-in for Jade's snownee.jade.api.IBlockComponentProvider: adds tooltip lines for looked-at blocks.
package snownee.jade.api;

public interface IBlockComponentProvider extends IComponentProvider<BlockAccessor> {
}
