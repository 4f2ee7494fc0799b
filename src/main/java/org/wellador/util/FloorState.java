package org.wellador.util;

/**
 * Floor-control (TBCP) states of a call.
 */
public enum FloorState
{
	SP_STATE_IDLE,
	SP_STATE_FLOOR_REQUEST,
	SP_STATE_GRANTED,
	SP_STATE_DENY,
	SP_STATE_FLOOR_RELEASE,
	SP_STATE_REVOKE,
	SP_STATE_TAKEN;

	/**
	 * Gives the state after a move towards the target: the target if the move
	 * is allowed from this state, else this state.
	 */
	public FloorState transitionTo(FloorState target)
	{
		boolean allowed;
		switch (target)
		{
		case SP_STATE_FLOOR_REQUEST:
			allowed = this == SP_STATE_IDLE || this == SP_STATE_DENY || this == SP_STATE_REVOKE || this == SP_STATE_FLOOR_RELEASE;
			break;
		case SP_STATE_GRANTED:
		case SP_STATE_DENY:
			allowed = this == SP_STATE_FLOOR_REQUEST;
			break;
		case SP_STATE_FLOOR_RELEASE:
			allowed = this == SP_STATE_GRANTED || this == SP_STATE_FLOOR_REQUEST;
			break;
		case SP_STATE_REVOKE:
			allowed = this == SP_STATE_GRANTED;
			break;
		case SP_STATE_IDLE:
			allowed = this != SP_STATE_FLOOR_REQUEST;
			break;
		case SP_STATE_TAKEN:
			allowed = this == SP_STATE_IDLE || this == SP_STATE_FLOOR_REQUEST || this == SP_STATE_DENY || this == SP_STATE_REVOKE;
			break;
		default:
			allowed = true;
			break;
		}
		return allowed ? target : this;
	}
}
