/*
 * Cursor that forwards positioning, row count and boundary checks to a wrapped RowCursor and
 * reports itself as a wrapper.
 */
package ObroVia;

class DelegatingCursor extends BoundedCursor implements RowCursor
{
   private RowCursor inner;

   public DelegatingCursor( RowCursor inner , int order )
   {
      // The wrapped cursor must also be a ResultSetRow, or this cast throws ClassCastException.
      super( ( ResultSetRow ) inner , order );
      this.inner = inner;
   }

   @Override
   public boolean seekTo(int index) throws Exception
   {
      return inner.seekTo( index);
   }

   @Override
   public int getPosition() throws Exception
   {
      return inner.getPosition();
   }

   @Override
   public void setPosition(int position) throws Exception
   {
      inner.setPosition(position);
   }

   @Override
   public int getRowCount() throws Exception
   {
      return inner.getRowCount();
   }

   @Override
   public boolean isBeforeFirst() throws Exception
   {
      return inner.isBeforeFirst();
   }

   @Override
   public boolean isAfterLast() throws Exception
   {
      return inner.isAfterLast();
   }

   @Override
   public boolean isWrapper()
   {
      return true;
   }
}
