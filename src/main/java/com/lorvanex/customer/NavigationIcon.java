/*
 * Draws one of five outline icons chosen by kind: 0 to 3 each have a shape, and any other value
 * gets the default one. Coordinates are in a 24 by 24 grid scaled to the view's size, and the view
 * is left out of accessibility.
 */
package com.lorvanex.customer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Stroke-drawn navigation icons on a 24x24 grid. */
final class NavigationIcon extends View {
    private final int kind;
    /**
     * Stroke-only paint with round caps and joins, so every shape is an outline.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    NavigationIcon(Context context, int kind, int color) {
        super(context); this.kind = kind; paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    /**
     * Takes x,y pairs: the first pair starts the path and each following pair adds a straight
     * segment, so at least one pair is needed.
     */
    private void line(Canvas canvas, float... points) {
        Path path=new Path(); path.moveTo(points[0], points[1]);
        for(int i=2;i<points.length;i+=2) path.lineTo(points[i], points[i+1]);
        canvas.drawPath(path, paint);
    }
    /**
     * Scaling also widens the stroke: a 48 by 48 view gives factor 2, so point (12,12) lands at
     * 24,24 and the 1.8 stroke draws 3.6 pixels wide.
     */
    @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); canvas.save(); canvas.scale(getWidth()/24f,getHeight()/24f); switch(kind){
        case 0: line(canvas,3,7,12,3,21,7,21,17,12,21,3,17,3,7,12,11,21,7); line(canvas,12,11,12,21); line(canvas,7,5,16,9); break;
        case 1: line(canvas,6,3,18,3,18,21,12,17,6,21,6,3); break;
        // The loop runs for y = 11 and 15 only, since 19 is past 18, drawing two rows of short
        // dashes on each side.
        case 2: canvas.drawRoundRect(5,2,19,22,2,2,paint); line(canvas,8,7,16,7); for(int y=11;y<=18;y+=4){line(canvas,8,y,9,y);line(canvas,15,y,16,y);} break;
        case 3: canvas.drawArc(4,3,20,19,180,180,false,paint); canvas.drawRoundRect(3,10,7,17,2,2,paint); canvas.drawRoundRect(17,10,21,17,2,2,paint); line(canvas,19,17,19,20,13,20); break;
        // The arc's box reaches y 27, but only its top half is drawn, from y 13 down to 20, where
        // the horizontal line closes it.
        default: canvas.drawCircle(12,7,4,paint); canvas.drawArc(4,13,20,27,180,180,false,paint); line(canvas,4,20,20,20); break; }
        canvas.restore(); }
}
